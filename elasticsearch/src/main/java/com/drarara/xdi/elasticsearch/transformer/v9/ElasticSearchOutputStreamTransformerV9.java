/*
 * Runs one Elasticsearch step of a stream pipeline. It reads connection, authentication, SSL store
 * and operation settings from the transformer properties, builds an integrator for the listed
 * indexes, and has it either apply a CRUD operation or run a query, from the input stream to the
 * output stream. Afterwards each statistic the integrator reports is passed to the statistic
 * handler. The thread's context class loader is switched to this class's loader for the whole run
 * and restored in finally, even when the run throws.
 */
package com.drarara.xdi.elasticsearch.transformer.v9;

import com.zenriza.engine.common.tools.OutputStreamTransformer;
import com.drarara.xdi.elasticsearch.core.common.Authentication;
import com.drarara.xdi.elasticsearch.core.common.ElasticSearchException;
import com.drarara.xdi.elasticsearch.core.common.Operator;
import com.drarara.xdi.elasticsearch.core.common.SslStore;
import com.drarara.xdi.elasticsearch.core.common.SslStore.Store;
import com.drarara.xdi.elasticsearch.integrator.v9.ElasticSearchOutputStreamIntegratorV9;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ElasticSearchOutputStreamTransformerV9 extends OutputStreamTransformer {

	/**
	 * The loader that defined this class, installed as the thread context loader while transform
	 * runs.
	 */
	public static final ClassLoader ES9_CLASS_LOADER = ElasticSearchOutputStreamTransformerV9.class.getClassLoader();
	private static final Logger logger = LogManager.getLogger(ElasticSearchOutputStreamTransformerV9.class);

	@Override
	public void transform(InputStream inputStream, OutputStream outputStream)
			throws Exception {
		Thread currentThread = Thread.currentThread();
		ClassLoader currentClassLoader = currentThread.getContextClassLoader();
		
		try {
			currentThread.setContextClassLoader(ES9_CLASS_LOADER);
			
			// The list is split on commas without trimming, so "a, b" yields the index names a and
			// " b".
			String indicesString = getProperty("indexes");
			String[] indices = indicesString.split(",");

			String jsonSchema = getProperty("jsonSchema");
			String httpUrl = getProperty("httpUrl");
			String operatorString = getProperty("operator");
			Operator operator = Operator.fromString(operatorString);
			String query = getProperty("query");

			String authenticationMethod = getProperty("authenticationMethod");
			// Only the exact text API Key selects API key mode, reading apiKeyId and apiKeySecret;
			// any other value reads httpUser and httpPassword instead.
			boolean useApiKey = "API Key".equals(authenticationMethod);
			String idMarkup = useApiKey ? "apiKeyId" : "httpUser";
			String secretMarkup = useApiKey ? "apiKeySecret" : "httpPassword";
			
			String id = getProperty(idMarkup);
			String secret = getProperty(secretMarkup);
			Authentication authentication = new Authentication(useApiKey, id, secret);
			
			String keystoreFilepath = getProperty("keystoreFilepath");
			String keystoreType = getProperty("keystoreType");
			String keystorePassword = getProperty("keystorePassword");
			Store keyStore = new Store(keystoreFilepath, keystoreType, keystorePassword);
			
			String truststoreFilepath = getProperty("truststoreFilepath");
			String truststoreType = getProperty("truststoreType");
			String truststorePassword = getProperty("truststorePassword");
			Store trustStore = new Store(truststoreFilepath, truststoreType, truststorePassword);
			
			boolean enableCertificateValidation = Boolean.parseBoolean(getProperty("enableCertificateValidation"));
			
			// SSL turns on when any of the six store settings is non-empty. When all six are
			// empty, no SslStore is built and null goes to the integrator, which leaves the scheme
			// to the URL.
			boolean activeSsl = !keystoreFilepath.isEmpty() || !keystoreType.isEmpty() || !keystorePassword.isEmpty() ||
					!truststoreFilepath.isEmpty() || !truststoreType.isEmpty() || !truststorePassword.isEmpty(); 
			
			SslStore sslStore = activeSsl ? new SslStore(keyStore, trustStore, enableCertificateValidation) : null; 

			ElasticSearchOutputStreamIntegratorV9 integrator = new ElasticSearchOutputStreamIntegratorV9(httpUrl, authentication, sslStore, indices);

			// Any operator that is not CRUD is run as a search using the query property.
			if (operator.isCrud()) {
				
				integrator.integrateCrud(jsonSchema, operator, inputStream, outputStream);
				
			} else {
				
				integrator.integrateSearch(jsonSchema, query, inputStream, outputStream);
			}
			
			Map<String, Long> statistics = integrator.getStatistics();
			
			OutputStreamTransformerStatisticHandler statHandler = getStatisticHandler();
	        for( Entry<String, Long> statistic : statistics.entrySet() ) {
	        	statHandler.handle(statistic.getKey(), statistic.getValue());
	        }
	        
		} catch ( ElasticSearchException e ) {
			// Only this exception type is logged before being rethrown; other exceptions leave
			// without a log entry, though the finally block still restores the class loader.
			logger.error(e);
			throw e;
		} finally {
			currentThread.setContextClassLoader(currentClassLoader);
		}
	}

}
