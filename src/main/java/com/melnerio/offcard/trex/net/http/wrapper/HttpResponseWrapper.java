package com.melnerio.offcard.trex.net.http.wrapper;

import com.melnerio.offcard.trex.core.logging.LogUtil;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.message.BasicHttpResponse;

public class HttpResponseWrapper extends BasicHttpResponse {

	public HttpResponseWrapper(ProtocolVersion pVersion, int pCode, String pReason) {
		super(pVersion, pCode, pReason);
	}

	public HttpResponseWrapper(HttpResponse pResponse) {
		super(
				pResponse.getStatusLine(),
                EnglishReasonPhraseCatalog.INSTANCE,
				pResponse.getLocale()
				);

		this.setHeaders(pResponse.getAllHeaders());
		this.setParams(pResponse.getParams());

		try {

  		  // Wrapping in BufferedHttpEntity buffers a non-repeatable entity in memory, so its
  		  // content can be read more than once.
  		  if (pResponse.getEntity() != null) {
		   	  this.setEntity(new BufferedHttpEntity(pResponse.getEntity()));
		    	}
		  }
          catch (Exception e) {
			LogUtil.logError("Cannot create Entity for response");
			throw new IllegalStateException("Cannot create Entity for response", e);
		  }
		
	}

	
}
