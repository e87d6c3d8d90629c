// Stand-in for ML Kit's on-device translator (a service whose models can't be had here). There is no translation
// engine here: translate hands back the text itself, unchanged. It keeps the rules callers rely on: both language
// models must have been downloaded (downloadModelIfNeeded puts them in RemoteModelManager's set), and a closed
// translator fails.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;

import java.io.Closeable;
import java.util.Set;

public class Translator implements Closeable {
    private final TranslateRemoteModel source;
    private final TranslateRemoteModel target;
    private boolean closed;

    Translator(TranslatorOptions options) {
        source = new TranslateRemoteModel.Builder(options.sourceLanguage).build();
        target = new TranslateRemoteModel.Builder(options.targetLanguage).build();
    }

    public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("Translator has been closed"));
        }
        RemoteModelManager manager = RemoteModelManager.getInstance();
        manager.download(source, conditions);
        return manager.download(target, conditions);
    }

    public Task<String> translate(final String text) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("Translator has been closed"));
        }
        // The stand-in manager answers at once, so its result can be read here.
        Set<TranslateRemoteModel> models = RemoteModelManager.getInstance()
                .getDownloadedModels(TranslateRemoteModel.class).getResult();
        if (!models.contains(source) || !models.contains(target)) {
            return Tasks.forException(new IllegalStateException("Translation model not downloaded: "
                    + source.getLanguage() + " -> " + target.getLanguage()));
        }
        return Tasks.forResult(text);
    }

    @Override
    public void close() {
        closed = true;
    }
}
