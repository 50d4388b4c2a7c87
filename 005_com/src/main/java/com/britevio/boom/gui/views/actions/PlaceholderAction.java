/*
 * Menu entry that shows the given text and does nothing when run; every instance shares the id
 * "placeholder".
 */
package com.britevio.boom.gui.views.actions;

import org.eclipse.jface.action.Action;

public class PlaceholderAction extends Action {

    public PlaceholderAction(String text) {
        super("placeholder");
        setId("placeholder");
        
        setText(text);
    }

    public void run() {
    }
}
