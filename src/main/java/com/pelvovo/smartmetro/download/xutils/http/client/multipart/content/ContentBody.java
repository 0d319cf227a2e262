package com.pelvovo.smartmetro.download.xutils.http.client.multipart.content;

import com.pelvovo.smartmetro.download.xutils.http.client.multipart.MultipartEntity;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface for an individual transport-aware content body such as an
 * <code>application/octet-stream</code> file or a <code>text/plain</code>
 * string.
 */
public interface ContentBody extends ContentDescriptor {

	/**
	 * Hands this body the owning MultipartEntity's CallBackInfo, which is shared progress state.
	 */
	public void setCallBackInfo(MultipartEntity.CallBackInfo callBackInfo);

    String getFilename();

    /**
     * Writes the raw content bytes to out.
     */
    void writeTo(OutputStream out) throws IOException;

}
