package examples;

import com.drarara.xdi.elasticsearch.transformer.v9.ElasticSearchOutputStreamTransformerV9;

import java.io.FileReader;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Does the engine's part for the Elasticsearch 9 transformer: hands it the parameters of a properties file, runs it from
 * standard input to standard output and prints the statistics it hands back.
 * Arguments: file.properties [name=value ...] (a name=value replaces that parameter of the file)
 */
public class ElasticsearchExample {

  public static void main (String[] args) throws Exception {
    Properties properties = new Properties ();
    try (Reader in = new FileReader (args[0])) {
      properties.load (in);
    }
    for (int i = 1; i < args.length; i++)
      properties.setProperty (args[i].substring (0, args[i].indexOf ('=')), args[i].substring (args[i].indexOf ('=') + 1));

    ElasticSearchOutputStreamTransformerV9 transformer = new ElasticSearchOutputStreamTransformerV9 ();
    transformer.setProperties (properties);
    Map<String, Long> statistics = new TreeMap<> ();
    transformer.setStatisticHandler (statistics::put);
    transformer.transform (System.in, System.out);
    System.out.println ();
    statistics.forEach ((name, value) -> System.out.println ("Statistic " + name + " = " + value));
  }
}
