// Stand-in for Helpshift (not served by any registry): a failed Core.install.
package com.helpshift.exceptions;

public class InstallException extends Exception {
    public InstallException(String message) {
        super(message);
    }
}
