// Part of the backend stand-in: the sport endpoints.
package backend;

class SportApi {

    private final BackendStub mStub;

    SportApi(BackendStub stub) {
        mStub = stub;
    }
}
