// Stand-in for the Microblink SDK's SnackbarCloseListener (not served): told when the user closes the snackbar.
package com.microblink.fragment.overlay.components.snackbar;

public interface SnackbarCloseListener {
    void onClose();
}
