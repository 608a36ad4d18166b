// Stand-in for the Newland SDK's com.newland.me.module.emv.external.DialogStrings (labels of the EMV dialogs).
package com.newland.me.module.emv.external;

public class DialogStrings {
    public String getAidSelectTitle() { return "Select application"; }

    public String getAmountInputTitle() { return "Enter amount"; }

    public String getAmountTitle() { return "Amount"; }

    public String getConfirmText() { return "OK"; }

    public String getCancelText() { return "Cancel"; }

    public String getTransferConfirmTitle() { return "Confirm transfer"; }

    public String getTransferRejectText() { return "Reject"; }

    public String getTransferAcceptText() { return "Accept"; }

    public String getTransferCancelText() { return "Cancel"; }

    public String getTransferConfirmText() { return "Confirm"; }
}
