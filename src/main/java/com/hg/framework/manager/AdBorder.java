/*
 * Builds a RelativeLayout that frames a banner placement. It sizes and anchors the container from
 * a position string, shows a bundled offline banner image that opens a click URL, and can add a
 * remove-ads button that reports presses through AdManager. The constructor adds the container to
 * the framework view hidden; setVisible, setAdView and removeFromSuperView manage it afterwards.
 * adReceived and adFailed hide or reveal the offline image beneath whatever ad view was set. With
 * a positive offset the container spans the screen width, takes a background colour and becomes a
 * remove-ads click target.
 */
package com.hg.framework.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.core.R;

import java.util.ArrayList;
import java.util.Locale;

public class AdBorder
{
	//regular banner sizes
	private static ArrayList<Point> standardBannerSizes = null; 
	
	private ImageView bannerImage;
	/**
	 * True when offset > 0; it selects the full-width layout, the smaller padding and the corner
	 * placement of the remove button.
	 */
	private boolean fillWidth;
	private int horizontalAnchorRule;
	private int verticalAnchorRule;
	private RelativeLayout container;
	private String placementId;
	
	private boolean removeButtonSpinning;
	private ImageView removeButton;
	/**
	 * The unscaled size as passed in, before density scaling; it is used to pick the offline
	 * banner and to size the ad child.
	 */
	private Point requestedSize;

	private String clickUrl;
	private View adView;
	
	public AdBorder(Context context, Point requestedSize, String position, String backgroundColor, int offset, String clickUrl, String placementId, boolean hasRemoveButton)
	{
		// Filled once, by the first AdBorder constructed, and shared by every instance afterwards.
		if (standardBannerSizes == null)
		{
			standardBannerSizes = new ArrayList<Point>();
			standardBannerSizes.add(new Point(320, 50));
			standardBannerSizes.add(new Point(468, 60));
			standardBannerSizes.add(new Point(728, 90));
		}
		
		this.placementId = placementId;
		// The passed Point itself is overwritten with pixel values below, so this copy keeps the
		// unscaled size.
		this.requestedSize = new Point(requestedSize); //keep a copy of the original size
		
		DisplayMetrics displayMetrics = FrameworkWrapper.getDisplayMetrics();
		Activity activity = FrameworkWrapper.getActivity();

		//full width?
		if (offset > 0) {
			// For full width, the width becomes the screen width and the height grows by offset
			// before scaling; e.g. height 50, offset 10 and density 2 give 120 px.
			fillWidth = true;
			requestedSize.x = displayMetrics.widthPixels;
			requestedSize.y = (int) (displayMetrics.density * (requestedSize.y + offset));
		} else {
			fillWidth = false;
			// Otherwise both sides are scaled by density: 320x50 at density 1.5 becomes 480x75 px.
			requestedSize.x = (int) (displayMetrics.density * requestedSize.x);
			requestedSize.y = (int) (displayMetrics.density * requestedSize.y);
		}
		
			
		//position
		position = position.toLowerCase(Locale.US);
		// These are substring checks, so "topleft" and "bottom-right" both work; left wins over
		// right and top over bottom when both appear, and no match centres that axis.
		if(position.contains("left"))
		{
			horizontalAnchorRule = RelativeLayout.ALIGN_PARENT_LEFT;
		}
		else if(position.contains("right"))
		{
			horizontalAnchorRule = RelativeLayout.ALIGN_PARENT_RIGHT;
		}
		else
		{
			horizontalAnchorRule = RelativeLayout.CENTER_HORIZONTAL;
		}
		
		if(position.contains("top"))
		{
			verticalAnchorRule = RelativeLayout.ALIGN_PARENT_TOP;
		}
		else if(position.contains("bottom"))
		{
			verticalAnchorRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
		}
		else
		{
			verticalAnchorRule = RelativeLayout.CENTER_VERTICAL;
		}
		
		
		// Padding is 5 dp for full width and 20 dp otherwise, converted to pixels.
		int padding = (fillWidth) ? (int)(displayMetrics.density * 5) : (int)(displayMetrics.density * 20);
		Drawable buttonDrawable = activity.getResources().getDrawable(R.drawable.remove_ads_button);
		
		int buttonWidth  = buttonDrawable.getIntrinsicWidth() + padding;
			
		// A centred container adds twice the button space; e.g. a 40 px drawable with 40 px
		// padding adds 160 px instead of 80.
		if(horizontalAnchorRule == RelativeLayout.CENTER_HORIZONTAL)
		{
			buttonWidth *= 2;
		}
		
		RelativeLayout.LayoutParams layoutParams;
		// The container width is the banner width plus the button space, and its height is the
		// banner height.
		layoutParams = new RelativeLayout.LayoutParams(requestedSize.x + buttonWidth, requestedSize.y);
		layoutParams.addRule(horizontalAnchorRule);
		layoutParams.addRule(verticalAnchorRule);
		
		container = new RelativeLayout(context);
		
		if(offset > 0)
		{
			// The colour is parsed as hex after dropping "0x", and the long is cast to int so
			// eight-digit ARGB values fit; e.g. "0xFF000000" becomes opaque black.
			String color = backgroundColor.replace("0x", "");
			container.setBackgroundColor((int)Long.parseLong(color, 16));

			container.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AdManager.fireOnPressRemoveAdButton(AdBorder.this.placementId);
				}
			});
		}

		container.setLayoutParams(layoutParams);
		// Starts hidden until setVisible(true).
		container.setVisibility(View.GONE);
		
		if (hasRemoveButton)
		{
			removeButtonSpinning = false;
			removeButton = new ImageView(activity);
			removeButton.setImageDrawable(buttonDrawable);
			removeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AdManager.fireOnPressRemoveAdButton(AdBorder.this.placementId);
				}
			});
		}
		
		//remove button in a corner of the full width container
		if (fillWidth && hasRemoveButton)
		{
			// For full width, the button sits in a container corner on the anchored vertical edge.
			RelativeLayout.LayoutParams removeButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
			if(verticalAnchorRule == RelativeLayout.ALIGN_PARENT_BOTTOM)
			{
				removeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			else
			{
				removeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
	
			// A right-anchored container puts the button at the left; any other anchor puts it at
			// the right.
			if(horizontalAnchorRule == RelativeLayout.ALIGN_PARENT_RIGHT)
			{
				removeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
			else
			{
				removeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
	
			removeButton.setPadding(padding, padding, padding, padding);
			container.addView(removeButton, removeButtonParams);
		}
		
		
		// A null click URL falls back to a fixed default address.
		this.clickUrl = (clickUrl != null) ? clickUrl : "http://www.studio.example";
		bannerImage = new ImageView(activity);
		// The id lets the remove button be placed LEFT_OF or RIGHT_OF the banner image.
		bannerImage.setId(R.id.adlayout);
		
		Drawable bannerDrawable = loadOfflineBanner();
		// Without a matching drawable the image stays empty but is still clickable.
		if (bannerDrawable != null)
			bannerImage.setImageDrawable(bannerDrawable);
		bannerImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					FrameworkWrapper.openURL(AdBorder.this.clickUrl);
			}
		});
		
		container.addView(bannerImage, createAdLayoutParams());
		
		//remove button next to the banner
		if (!fillWidth && hasRemoveButton)
		{
			RelativeLayout.LayoutParams removeButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
			// Padding goes only on the side away from the anchored edge vertically, and
			// horizontally on the button's side away from the banner.
			int bottom = 0;
			int top = 0;
			if(verticalAnchorRule == RelativeLayout.ALIGN_PARENT_BOTTOM)
			{
				removeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				top = padding;
			}
			else
			{
				removeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				bottom = padding;
			}
	
			int left = 0;
			int right = 0;
			if(horizontalAnchorRule == RelativeLayout.ALIGN_PARENT_RIGHT)
			{
				removeButtonParams.addRule(RelativeLayout.LEFT_OF, bannerImage.getId());
				left = padding;
			}
			else
			{
				removeButtonParams.addRule(RelativeLayout.RIGHT_OF, bannerImage.getId());
				right = padding;
			}
	
			removeButton.setPadding(left, top, right, bottom);
			container.addView(removeButton, removeButtonParams);
		}
		
		// Once the constructor returns, the container is already in the framework view, but
		// hidden.
		FrameworkWrapper.addView(container);
	}

	/**
	 * For full width the child wraps its content; otherwise the unscaled requestedSize is scaled
	 * by density, matching the banner area in the container.
	 */
	private RelativeLayout.LayoutParams createAdLayoutParams()
	{
		DisplayMetrics displayMetrics = FrameworkWrapper.getDisplayMetrics();
		
		int width, height;
		if (fillWidth)
		{
			width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		}
		else
		{
			width = (int)(requestedSize.x * displayMetrics.density);
			height = (int)(requestedSize.y * displayMetrics.density);
		}
		
		RelativeLayout.LayoutParams layoutParams;
		layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.addRule(horizontalAnchorRule);
		layoutParams.addRule(verticalAnchorRule);

		return layoutParams;
	}

	private Drawable loadOfflineBanner() {
		// Starts at 1000000, so any closer standard size replaces it.
		int bestDistance = 1000000;
		Resources resources = FrameworkWrapper.getActivity().getResources();
		Point bestSize = null;

		for (Point adSize : standardBannerSizes) {
			// Distance is the sum of the width and height differences of the unscaled sizes; e.g.
			// 300x50 is 20 from 320x50 and 178 from 468x60, so 320x50 is chosen.
			int distance = Math.abs(adSize.x - requestedSize.x) + Math.abs(adSize.y - requestedSize.y);
			if (distance < bestDistance) {
				bestDistance = distance;
				bestSize = adSize;
				
				//we cannot find another image that matches better!
				if (bestDistance == 0)
					break;
			}
		}
		
		//fallback
		if (bestSize == null)
			bestSize = standardBannerSizes.get(0);
		
		//load the image, if we don't have one, return null
		int id = resources.getIdentifier("offline_banner_" + bestSize.x + "x" + bestSize.y, "drawable", FrameworkWrapper.getPackageName());
		// getIdentifier returns 0 when no drawable named offline_banner_<w>x<h> exists, and the
		// caller then gets null.
		if (id <= 0)
			return null;
		else
			return resources.getDrawable(id);
	}
	
	/**
	 * Shows the offline banner as a placeholder when no ad arrived.
	 */
	public void adFailed()
	{
		if(bannerImage != null)
		{
			bannerImage.setVisibility(View.VISIBLE);
		}
	}
	
	public void adReceived()
	{
		if(bannerImage != null)
		{
			// INVISIBLE rather than GONE keeps the image's layout slot, which the remove button is
			// positioned against.
			bannerImage.setVisibility(View.INVISIBLE);
		}
	}
	
	public boolean isVisible()
	{
		return (container.getVisibility() == View.VISIBLE);
	}
	
	public void removeFromSuperView()
	{
		FrameworkWrapper.removeView(container);
	}

	/**
	 * Replaces any previous ad view. The new one gets the same layout as the offline banner and is
	 * drawn over it, with the remove button raised above it; passing null only removes the current
	 * view.
	 */
	public void setAdView(View view)
	{
		if(adView != null)
		{
			container.removeView(adView);
		}
		adView = view;
		if(adView != null)
		{
			container.addView(adView, createAdLayoutParams());
			if (removeButton != null)
				container.bringChildToFront(removeButton);
		}
	}

	public void setVisible(boolean visible)
	{
		if(visible)
		{
			container.setVisibility(View.VISIBLE);
		}
		else
		{
			container.setVisibility(View.GONE);
		}
	}

	public void startRemoveAdButtonAnimation() {
		if (removeButton == null)
			return;
		// Skipped while the button is already spinning or after stopRemoveAdButtonAnimation(false)
		// has hidden it.
		if (!removeButtonSpinning && removeButton.getVisibility() != View.INVISIBLE) {
			removeButtonSpinning = true;
			
			removeButton.setClickable(false);
			removeButton.setImageResource(R.drawable.remove_ads_spinner);
			
			float centerX;
			float centerY;
			
			int paddingLeft = removeButton.getPaddingLeft();
			int paddingRight = removeButton.getPaddingRight();
			// The pivot is the centre of the padded content area as a fraction of the view; e.g.
			// paddingLeft 0, paddingRight 40 and width 120 give (0 + 80) / 240 = 0.333.
			if (paddingLeft != paddingRight) {
				int width = removeButton.getWidth();
				centerX = (paddingLeft + (width - paddingRight)) / (2.0f * width);
			} else {
				centerX = 0.5f;
			}
			
			int paddingTop = removeButton.getPaddingTop();
			int paddingBottom = removeButton.getPaddingBottom();
			if (paddingTop != paddingBottom) {
				int height = removeButton.getHeight();
				centerY = (paddingTop + (height - paddingBottom)) / (2.0f * height);
			} else {
				centerY = 0.5f;
			}
			
			RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, centerX, Animation.RELATIVE_TO_SELF, centerY);
			rotateAnimation.setRepeatCount(Animation.INFINITE);
			rotateAnimation.setRepeatMode(Animation.INFINITE);
			rotateAnimation.setInterpolator(new LinearInterpolator());
			// One linear turn every 750 ms, repeating until stopRemoveAdButtonAnimation clears it.
			rotateAnimation.setDuration(750);
			removeButton.startAnimation(rotateAnimation);
		}
	}

	public void stopRemoveAdButtonAnimation(boolean setClickable) {
		if (removeButton == null)
			return;
		if (removeButtonSpinning) {
			removeButtonSpinning = false;
			removeButton.clearAnimation();
			removeButton.setImageResource(R.drawable.remove_ads_button);
			
			// false hides the button as INVISIBLE, which keeps its space; true makes it clickable
			// again.
			if (!setClickable) {
				removeButton.setVisibility(ImageView.INVISIBLE);
			} else {
				removeButton.setClickable(true);
			}
		}
	}
}
