package it.evtenor.virit;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps the multipart entity that EmailSenderService posts; every call goes on to the wrapped entity.
 */
class ProgressiveEntity extends HttpEntityWrapper {

    ProgressiveEntity(HttpEntity wrappedEntity) {
        super(wrappedEntity);
    }
}
