/*
 * A checked exception with an optional message; getMessage returns the inherited message
 * unchanged.
 */
package com.elratix.integration.enrich.exception;

public class InvalidRequestParam  extends Exception{
	@Override
    public String getMessage() {
		return super.getMessage();
	} 

	
    public InvalidRequestParam()
    {
    }

    public InvalidRequestParam(String message)
    {
        super(message);
    }
    

}
