/*
 * Checked exception whose message is shown to the user, with an optional debug detail attached
 * afterwards. Because debugDetail(String) returns the same instance, it can be chained onto a
 * constructor inside a throw statement.
 */
package com.lanrinix.searchguard.upgradetool;

public class UpgradeToolException extends Exception {

    private static final long serialVersionUID = 6181282719824113444L;
    /**
     * Stays null unless debugDetail(String) is called, since no constructor sets it.
     */
    private String debugDetail;

    public UpgradeToolException() {
        super();
    }

    public UpgradeToolException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpgradeToolException(String message) {
        super(message);
    }

    public UpgradeToolException(Throwable cause) {
        super(cause);
    }
    
    public UpgradeToolException debugDetail(String debugDetail) {
        this.debugDetail = debugDetail;
        return this;
    }
    
    public String getDebugDetail() {
        return debugDetail;
    }
}
