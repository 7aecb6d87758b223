package com.hg.framework.googleexpansions;

public final class BuildConfig {}
