// Stand-in for the VisaNet payment library's screen customisation (the library isn't served).
package lib.visanet.com.pe.visanetlib.presentation.custom;

import java.io.Serializable;

public class VisaNetViewAuthorizationCustom implements Serializable {
    private int buttonColorMerchant;

    public int getButtonColorMerchant() {
        return buttonColorMerchant;
    }

    public void setButtonColorMerchant(int buttonColorMerchant) {
        this.buttonColorMerchant = buttonColorMerchant;
    }
}
