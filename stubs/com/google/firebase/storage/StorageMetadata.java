// Stand-in for Firebase Cloud Storage's object metadata (see FirebaseStorage): the stored files
// carry none, so the content type given with an upload is taken and not kept.
package com.google.firebase.storage;

public class StorageMetadata {

    private StorageMetadata() {
    }

    public static class Builder {

        public Builder() {
        }

        public Builder setContentType(String contentType) {
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata();
        }
    }
}
