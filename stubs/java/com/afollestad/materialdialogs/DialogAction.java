/*
 * Stand-in for Material Dialogs' DialogAction (com.afollestad.material-dialogs 0.9.x), which is not
 * served here: which button of the dialog was pressed.
 */
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE, NEGATIVE
}
