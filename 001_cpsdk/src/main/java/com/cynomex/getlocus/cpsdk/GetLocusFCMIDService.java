package com.cynomex.getlocus.cpsdk;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class GetLocusFCMIDService extends FirebaseInstanceIdService {

    public GetLocusFCMIDService() {
        super();
    }

    /**
     * A token refresh is ignored, so nothing is stored or sent when the token changes.
     */
    @Override
    public void onTokenRefresh() {
    }

}
