/*
 * Runs an in-memory jclouds blob store behind S3Proxy on a local port and drives AmazonS3Storage
 * against it with static credentials. The round-trip test shows that the storage's path prefixes
 * every key, that createDelivery keeps a copy under cache/path/name, and that a storage on path /
 * lists every key in the bucket. The second test checks that names without the .deliv ending are
 * refused for both create and remove.
 */
package com.drarara.xdi.delivery.repository.aws.s3.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin.DeliveryInfo;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.services.s3.model.S3Object;

class AmazonS3StorageTest {

  static BlobStore store;
  static S3Proxy proxy;

  @TempDir
  Path dir;

  @BeforeAll
  static void start () throws Exception {
    store = ContextBuilder.newBuilder ("transient").build (BlobStoreContext.class).getBlobStore ();
    // The bucket is created once here and shared by both tests. Each test removes the keys it
    // wrote, so one test's listing does not include the other's leftovers.
    store.createContainerInLocation (null, "bucket");
    // s3proxy refuses the x-amz-checksum-crc32 header the SDK sends on uploads unless told to ignore it
    proxy = S3Proxy.builder ().blobStore (store).endpoint (URI.create ("http://localhost:0")).ignoreUnknownHeaders (true)
        .awsAuthentication (AuthenticationType.AWS_V2_OR_V4, "id", "secret").build ();
    proxy.start ();
    // Waits until the proxy reports STARTED before any test sends a request.
    while (!"STARTED".equals (proxy.getState ()))
      Thread.sleep (10);
  }

  @AfterAll
  static void stop () throws Exception {
    proxy.stop ();
  }

  /**
   * The endpoint's port 0 lets the proxy pick a free port, read back here through getPort. The
   * storage looks up the keys awsRegion, bucket, path and s3BaseURL through conf::get.
   */
  static AmazonS3Storage storage (String path) {
    Map<String, String> conf = Map.of ("awsRegion", "us-east-1", "bucket", "bucket", "path", path,
        "s3BaseURL", "http://localhost:" + proxy.getPort ());
    return new AmazonS3Storage (conf::get,
        StaticCredentialsProvider.create (AwsBasicCredentials.create ("id", "secret")));
  }

  static List<String> keys (AmazonS3Storage s) {
    return s.getList ().stream ().map (S3Object::key).sorted ().toList ();
  }

  File file (String name, String text) throws IOException {
    return Files.writeString (dir.resolve (name), text).toFile ();
  }

  @Test
  void roundTrip () throws Exception {
    // root uses path /, which adds no prefix, so its listing includes the deliveries/ keys as well
    // as its own top.deliv.
    AmazonS3Storage s = storage ("deliveries"), root = storage ("/");
    File cache = dir.resolve ("cache").toFile ();
    for (String n : new String[] {"a", "b"}) {
      DeliveryInfo info = s.createDelivery (n + ".deliv", file (n, "content " + n), cache);
      assertEquals (n + ".deliv", info.getName ());
      assertEquals (new File (cache, "deliveries/" + n + ".deliv"), info.getFile ());
      assertEquals ("content " + n, Files.readString (info.getFile ().toPath ()));
    }
    root.createDelivery ("top.deliv", file ("t", "top"), cache);
    assertEquals (List.of ("deliveries/a.deliv", "deliveries/b.deliv"), keys (s));
    assertEquals (List.of ("deliveries/a.deliv", "deliveries/b.deliv", "top.deliv"), keys (root));
    try (var in = s.getObject ("deliveries/b.deliv")) {
      assertEquals ("content b", new String (in.readAllBytes ()));
    }
    // removeDelivery takes the bare name and adds the storage's own path: a and b are removed
    // through s, and after that the listing from root is empty.
    s.removeDelivery ("a.deliv");
    s.removeDelivery ("b.deliv");
    root.removeDelivery ("top.deliv");
    assertEquals (List.of (), keys (root));
  }

  @Test
  void refusesNamesWithoutExtension () throws Exception {
    AmazonS3Storage s = storage ("refused");
    // Writes refused/x.txt directly into the blob store, bypassing the storage, so removeDelivery
    // has an existing key without the .deliv ending to refuse.
    store.putBlob ("bucket", store.blobBuilder ("refused/x.txt").payload ("x").build ());
    assertThrows (IOException.class, () -> s.createDelivery ("y.txt", file ("y", "y"), dir.toFile ()));
    assertThrows (IOException.class, () -> s.removeDelivery ("x.txt"));
    // Both refusals left the bucket unchanged: the key written directly is still there, and y.txt
    // was never uploaded.
    assertEquals (List.of ("refused/x.txt"), keys (s));
    // Removed through the blob store, because the storage refuses to delete it.
    store.removeBlob ("bucket", "refused/x.txt");
  }
}
