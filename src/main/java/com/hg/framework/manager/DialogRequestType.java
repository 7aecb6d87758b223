package com.hg.framework.manager;

/**
 * How the game asks for a dialog. Native code picks the type by its ordinal (DialogManager).
 */
public enum DialogRequestType {
    DIALOG_REQUEST_TYPE_DEFAULT,
    DIALOG_REQUEST_TYPE_CUSTOM,
    DIALOG_REQUEST_TYPE_FORCED,
}
