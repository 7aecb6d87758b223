package com.hg.framework.manager;

/**
 * A dialog that DialogManager shows for the game. Its buttons report their index through
 * DialogManager.fireOnDialogButtonPressed.
 */
public interface DialogBackend {

    /** initializes the backend module */
    void init();

    /** disposes all resources */
    void dispose();

    /** Whether a request of this type would show the dialog */
    boolean checkShowDialog(DialogRequestType dialogRequestType);

    /** Shows the dialog if checkShowDialog allows it, and tells whether it does */
    boolean requestDialog(DialogRequestType dialogRequestType);

    /** Does what a press of the button with this index does */
    void sendDialogButtonPressed(int button);
}
