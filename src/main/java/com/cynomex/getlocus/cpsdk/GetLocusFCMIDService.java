package com.cynomex.getlocus.cpsdk;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class GetLocusFCMIDService extends FirebaseInstanceIdService {

    public GetLocusFCMIDService() {
        super();
    }

    /**
     * The token is new or has changed: the service's token receiver stores and sends it.
     */
    @Override
    public void onTokenRefresh() {
        TokenFetcher.sendUpdate(this);
    }

}
