// Part of the backend stand-in: the friend endpoints.
package backend;

class FriendApi {

    private final BackendStub mStub;

    FriendApi(BackendStub stub) {
        mStub = stub;
    }
}
