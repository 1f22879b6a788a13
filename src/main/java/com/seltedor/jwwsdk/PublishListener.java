/*
 * Receives publish results and quality from JWWSDK.startPublishStream.
 */
package com.seltedor.jwwsdk;

public interface PublishListener {

    void onPublishQualityUpdate(int quality);//推流质量

    void onResult(boolean ok, String streamId);//推流结果

}
