/*
 * Parsed shape of the server's success flag; jsonStatus stays null until filled, and success
 * defaults to false.
 */
package lk.bhasha.puvath.model;

/**
 * A server status answer: {"jsonStatus":{"success":true|false}}.
 */
public class JsonStatus {

    private Status jsonStatus;

    public Status getJsonStatus() {
        return jsonStatus;
    }

    public static class Status {

        private boolean success;

        public boolean isSuccess() {
            return success;
        }
    }
}
