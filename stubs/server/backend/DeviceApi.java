// Part of the backend stand-in: the device endpoints.
package backend;

class DeviceApi {

    private final BackendStub mStub;

    DeviceApi(BackendStub stub) {
        mStub = stub;
    }
}
