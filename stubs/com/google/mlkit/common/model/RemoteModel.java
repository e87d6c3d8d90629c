// Stand-in for ML Kit's models (see RemoteModelManager): a model that can be downloaded.
package com.google.mlkit.common.model;

public abstract class RemoteModel {
}
