/*
 * A checked exception with an optional message; its getMessage override just returns the inherited
 * message.
 */
package com.elratix.integration.enrich.exception;

public class MissingPayloadField extends Exception 

{
    @Override
    public String getMessage() {
        return super.getMessage();}
    public MissingPayloadField(String message){
            super(message);
    }
    
    public MissingPayloadField()
    {
    }
}
