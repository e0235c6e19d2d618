/*
 * Checked exception for denied access, with a flag marking whether the denial counts as a
 * violation.
 */
package nextapp.websharing.service;

public class AccessDeniedException 
extends Exception {
    private boolean violation;
    
    public AccessDeniedException(boolean violation) {
        super();
        this.violation = violation;
    }
    
    public boolean isViolation() {
        return violation;
    }
}
