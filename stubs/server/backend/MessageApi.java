// Part of the backend stand-in: the message endpoints.
package backend;

class MessageApi {

    private final BackendStub mStub;

    MessageApi(BackendStub stub) {
        mStub = stub;
    }
}
