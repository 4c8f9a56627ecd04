/*
 * Checked exception carrying the error text from a web service call together with its numeric
 * response code.
 */
package pl.brilemex.client.ex;

public class WebserviceException extends Exception {
    private final String error;
    private final int responseCode;

    public WebserviceException(String error, int responseCode) {
        this.error = error;
        this.responseCode = responseCode;
    }

    public String getError() {
        return error;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
