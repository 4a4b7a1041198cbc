/*
 * A Jackson (org.codehaus) bean for the common reply; ignoreUnknown lets a reply carry extra
 * fields, and a missing field keeps its default.
 */
package it.zalvanex.bikeplus.model.webservices.datamodel;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The JSON reply of every web service method: {"error": false, "errorMessage": ""}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommonResponse {

    /**
     * A reply without errorMessage leaves it as "", while an explicit JSON null passes null
     * through the setter.
     */
    private boolean error = false;
    private String errorMessage = "";

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "CommonResponse: error " + error + ", message " + errorMessage;
    }
}
