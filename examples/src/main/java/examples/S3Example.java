/*
 * Drives AmazonS3Storage the way the engine would: it builds the storage from four configuration
 * values and static credentials, uploads a local file as a delivery, lists the objects under the
 * path, reads the uploaded one back, then removes it and reports what is left. The delivery name
 * must end in .deliv, because the storage refuses other names for both create and remove.
 */
package examples;

import com.drarara.xdi.delivery.repository.aws.s3.impl.AmazonS3Storage;
import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin.DeliveryInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * Does the engine's part for the S3 delivery repository: opens it, stores a delivery, lists, reads it back and removes it.
 * Arguments: s3BaseURL awsRegion bucket path identity credential file deliveryName(.deliv)
 */
public class S3Example {

  public static void main (String[] args) throws Exception {
    Map<String, String> conf = Map.of (AmazonS3Storage.S3_BASE_URL, args[0], AmazonS3Storage.AWS_REGION, args[1],
        AmazonS3Storage.BUCKET_NAME, args[2], AmazonS3Storage.PATH_ATTR, args[3]);
    AmazonS3Storage storage = new AmazonS3Storage (conf::get,
        StaticCredentialsProvider.create (AwsBasicCredentials.create (args[4], args[5])));

    // createDelivery also keeps a copy of the file under this temporary directory, at path/name,
    // and that copy is what info.getFile points to.
    File cache = Files.createTempDirectory ("s3-cache").toFile ();
    DeliveryInfo info = storage.createDelivery (args[7], new File (args[6]), cache);
    System.out.println ("Created " + info.getName () + ", stored copy " + info.getFile () + " (" + info.getFile ().length () + " bytes)");

    String key = null;
    for (S3Object o : storage.getList ()) {
      System.out.println ("Listed " + o.key () + " (" + o.size () + " bytes)");
      // Listed keys carry the configured path as a prefix, so the upload is found by its ending
      // rather than by the bare name. If nothing matches, key stays null when it reaches
      // getObject.
      if (o.key ().endsWith (args[7]))
        key = o.key ();
    }
    try (InputStream in = storage.getObject (key)) {
      System.out.println ("Read back " + key + ":\n" + new String (in.readAllBytes ()));
    }

    // removeDelivery takes the bare delivery name, not the prefixed key found above, and adds the
    // path itself.
    storage.removeDelivery (args[7]);
    System.out.println ("Removed " + args[7] + ", " + storage.getList ().size () + " object(s) left under the path");
  }
}
