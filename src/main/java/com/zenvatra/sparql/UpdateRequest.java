/*
 * Carries one SPARQL update text and a logging flag for SparqlConnection.executeUpdate; logging
 * stays on until disableRequestLogging is called.
 */
package com.zenvatra.sparql;

public class UpdateRequest {
    private final String update;
    private boolean logged = true;

    private UpdateRequest(String update) {
        this.update = update;
    }

    public static UpdateRequest newSimpleRequest(String update) {
        return new UpdateRequest(update);
    }

    public UpdateRequest disableRequestLogging() {
        logged = false;
        return this;
    }

    String getUpdate() {
        return update;
    }

    boolean isLogged() {
        return logged;
    }
}
