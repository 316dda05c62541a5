/*
 * A checked exception with an optional message; getMessage returns the inherited message
 * unchanged.
 */
package com.elratix.integration.enrich.exception;

public class NoResponse extends Exception 

{

    
    @Override
    public String getMessage() {
        return super.getMessage();}
    
    public NoResponse()
    {
    }

    public NoResponse(String message)
    {
        super(message);
    }
}
