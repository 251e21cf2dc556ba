package com.drarara.xdi.delivery.repository.aws.s3.impl;

import com.zenriza.engine.core.repository.CommonDeliveryRepositoryStore;
import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin;
import com.zenriza.engine.shared.plugin.IPluginFactory;
import com.zenriza.runtime.utils.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.paginators.ListObjectsV2Iterable;

/**
 * The Amazon S3 storage plugin implementation.
 */
public class AmazonS3Storage extends CommonDeliveryRepositoryStore {

  /** The AWS S3 type */
  public static final String AWS_TYPE = "Amazon S3";

  /** The AWS REGION Parameter */
  public static final String AWS_REGION = "awsRegion";
  /** The Bucket name Parameter */
  public static final String BUCKET_NAME = "bucket";
  /** The S3 path Parameter */
  public static final String PATH_ATTR = "path";
  /** The S3 base URL Parameter */
  public static final String S3_BASE_URL = "s3BaseURL";

  /** The file extension */
  public static final String FILE_EXTENSION = ".deliv";

  /** Storage Region */
  private String region = null;
  /** Storage Bucket */
  private String bucket = null;
  /** The path inside the bucket */
  private String path = null;
  /** S3 Service client */
  private S3Client service = null;
  /** Polling interval */
  private long refreshDelay = 1000;

  /**
   * The Amazon S3 storage constructor
   *
   * @param conf the plugin configuration
   * @param credentials the AWS credential provider
   */
  public AmazonS3Storage (IPluginFactory.IPluginConfiguration conf, AwsCredentialsProvider credentials) {
    super (conf);
    this.region = conf.getProperty (AWS_REGION);
    this.bucket = conf.getProperty (BUCKET_NAME);
    // A missing path or "/" both become the empty string, so listing covers the whole bucket and
    // delivery keys get no leading separator.
    if (conf.getProperty (PATH_ATTR) != null && !conf.getProperty (PATH_ATTR).equals ("/"))
      this.path = conf.getProperty (PATH_ATTR);
    else
      this.path = "";

    S3ClientBuilder builder =
        S3Client
            .builder()
            .credentialsProvider (credentials)
            .region (Region.of (region));

    // If the base URL of the S3 class is set (non-AWS S3 servers), use it
    if (conf.getProperty (S3_BASE_URL) != null && !conf.getProperty (S3_BASE_URL).equals ("/")) {
      String serviceBase = conf.getProperty (S3_BASE_URL);
      URI s3BaseUri = URI.create (serviceBase);
      // For non-AWS endpoints the bucket goes in the URL path rather than the host name, and
      // uploads are sent without chunked encoding.
      S3Configuration s3Config = S3Configuration.builder()
			      		   .pathStyleAccessEnabled (true)
			      		   .chunkedEncodingEnabled (false)
			      		   .build();

      builder = builder.
                     endpointOverride (s3BaseUri).
                     serviceConfiguration (s3Config);
    }
    service = builder.build();
  }

  @Override
  public String getType() {
    return AWS_TYPE;
  }

  @Override
  protected String getPath () {
    return path;
  }

  /**
   * Returns the object list under the root S3 path
   *
   * @return the list of S3Object
   */
  public List<S3Object> getList() {
    ListObjectsV2Request listObjectsV2Request =
        ListObjectsV2Request.builder()
            .bucket(bucket)
            .prefix(path)
            .build();

    ListObjectsV2Iterable listObjectsV2Iterable = service.listObjectsV2Paginator(listObjectsV2Request);
    List<S3Object> s3ObjectsList = new ArrayList<>();
    // Each iteration of the paginator fetches the next page, so the whole listing is collected in
    // memory before it is returned.
    for (ListObjectsV2Response page : listObjectsV2Iterable) {
      s3ObjectsList.addAll(page.contents());
    }

    return s3ObjectsList;
  }

  /**
   * Returns the contents of an object
   *
   * @param key the object key
   * @return object contents
   */
  public ResponseInputStream<GetObjectResponse> getObject (String key) {
    GetObjectRequest getObjectRequest =
	GetObjectRequest.builder()
	.bucket(bucket)
	.key(key)
	.build();

    return service.getObject(getObjectRequest);
  }

  /**
   * Creates a new delivery from the specified file.
   *
   * @param deliveryFileName the actual file name
   * @param file the file to copy
   * @param cacheFolder the cache folder where the retrieved delivery must be stored (may be used by the plugin)
   * @return information about the delivery.
   */
  public IDeliveryRepositoryPlugin.DeliveryInfo createDelivery (String deliveryFileName, File file, File cacheFolder) throws IOException {
    // The name is checked before anything is uploaded, so a rejected name leaves the bucket
    // unchanged.
    if (!deliveryFileName.endsWith (FILE_EXTENSION))
      throw new IOException ("Delivery file name must end with " + FILE_EXTENSION);

    String deliveryPath = getDeliveryPath (deliveryFileName);

    PutObjectRequest putObjectRequest =
        PutObjectRequest.builder()
        .bucket(bucket)
        .key(deliveryPath)
        .build();

    service.putObject(putObjectRequest, RequestBody.fromFile(file));

    IDeliveryRepositoryPlugin.DeliveryInfo info = new IDeliveryRepositoryPlugin.DeliveryInfo ();
    info.setName (deliveryFileName);
    // The uploaded object is read back from the bucket and written into the cache, so the returned
    // file is the stored copy and not the caller's source file.
    info.setFile (getFile(deliveryPath, getObject(deliveryPath), cacheFolder));
    return info;
  }

  private File getFile (String fileName, InputStream content, File cacheFolder) throws IOException {
    File res = new File (cacheFolder, fileName);
    // Keys can contain "/" segments, for example "deliveries/a.deliv", so the matching subfolders
    // under the cache folder must exist before the file is opened.
    res.getParentFile().mkdirs();
    try (content; OutputStream out = new BufferedOutputStream(new FileOutputStream(res))) {
      IOUtils.copy(content, out);
    }
    return res;
  }

  /**
   * Returns the AWS S3 path according to the repository path
   *
   * @param deliveryFileName the name of the file
   * @return the path of the delivery
   */
  private String getDeliveryPath (String deliveryFileName) {
    // A separator is added only when a path is set: path "deliveries" with "a.deliv" gives
    // "deliveries/a.deliv", and an empty path gives "a.deliv".
    StringBuilder sb = new StringBuilder(path);
    if (!"/".equals(path) && !path.isEmpty())
      sb.append ("/");
    sb.append (deliveryFileName);
    return sb.toString();
  }

  @Override
  public void removeDelivery (String deliveryName) throws IOException {
    if (!deliveryName.endsWith (FILE_EXTENSION))
      throw new IOException ("File does not end with " + FILE_EXTENSION + ", it is not a delivery");

    // The key is built the same way as in createDelivery, so a delivery name given back here
    // removes the object that createDelivery stored.
    String deliveryPath = getDeliveryPath (deliveryName);
    DeleteObjectRequest deleteObjectRequest =
        DeleteObjectRequest.builder()
        .bucket(bucket)
        .key(deliveryPath)
        .build();
    service.deleteObject(deleteObjectRequest);
  }

  /**
   * Returns the refresh delay in milliseconds between two polling of the contents of the repository.
   *
   * @return the refresh delay in milliseconds.
   */
  public long getRefreshDelay () {
    // Always 1000 ms, since nothing in this class changes the value.
    return refreshDelay;
  }
}
