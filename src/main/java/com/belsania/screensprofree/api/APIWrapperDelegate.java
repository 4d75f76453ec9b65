package com.belsania.screensprofree.api;

/**
 * Callbacks of APIWrapper, all on the main thread: onApiOpen before the request, then either
 * onApiDone with the response body or onApiError.
 */
public interface APIWrapperDelegate {
    void onApiOpen(APIEndpoint endPoint);

    void onApiError(APIEndpoint endPoint, String error);

    void onApiDone(APIEndpoint endPoint, String response);
}
