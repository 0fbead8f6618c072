/*
 * Callbacks for a luggage add-on being selected with its amount, its selection changing, or an
 * error message.
 */
package com.obretor.commuter.models;

public interface LuggageAddOnListener {
    public void onLuggageAddOnSelected(Double amount,LuggageAddOnModel model,boolean selected, boolean isInSlot, boolean isRequired);
    public void onLuggageAddOnChanged(LuggageAddOnModel model, boolean selected, boolean isInSlot);
        public void onErrorMessage(String msg);

}
