/*
 * A checked exception with an optional message; its getMessage override just returns the inherited
 * message.
 */
package com.elratix.integration.enrich.exception;

public class MultipleResponse extends Exception
{
    @Override
    public String getMessage() {
        return super.getMessage();}
        public MultipleResponse(String message){
                super(message);
        }
        
        public MultipleResponse()
        {
        }
}
