/*
 * Turns a parsed schema into generated Spring Data document classes and a repository for each
 * index. The constructor first builds one public abstract subclass of SpringDataDocumentModel that
 * carries a public field for each schema entry. Then, for each index, it builds a public concrete
 * subclass annotated @Document for that index, and wraps a SimpleElasticsearchRepository over it
 * in a SpringDataComponent. All of this happens once, in the constructor. The getters only read
 * the resulting maps, so an index unknown at construction yields null.
 */
package com.drarara.xdi.elasticsearch.factory.v9;

import co.elastic.clients.elasticsearch.ElasticsearchClient;

import com.drarara.xdi.elasticsearch.core.common.SpringDataKeyword;
import com.drarara.xdi.elasticsearch.springdata.v9.SpringDataComponent;
import com.drarara.xdi.elasticsearch.springdata.v9.SpringDataDocumentModel;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.annotation.AnnotationDescription;
import net.bytebuddy.description.modifier.TypeManifestation;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.DynamicType;

import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.annotations.WriteTypeHint;
import org.springframework.data.elasticsearch.client.elc.ElasticsearchTemplate;
import org.springframework.data.elasticsearch.repository.support.ElasticsearchRepositoryFactory;
import org.springframework.data.elasticsearch.repository.support.SimpleElasticsearchRepository;

/**
 * Defines, in the given class loader, the document classes of a JSON schema (one abstract class,
 * one concrete class per index) and builds a repository component for each index.
 */
public class SpringDataContextFactory {

  /**
   * Maps Java field names to Java types, as JsonSchemaParser.getParsedJsonSchema gives them; it is
   * kept so that getDocumentField can refuse names outside the schema.
   */
  private final Map<String, Class<?>> jsonSchema;
  private final Class<? extends SpringDataDocumentModel> abstractDocumentClass;
  private final Map<String, Class<? extends SpringDataDocumentModel>> indexDocumentAssociation = new HashMap<>();
  private final Map<String, SpringDataComponent<SpringDataDocumentModel>> components = new HashMap<>();

  /**
   * The component and the repository are built from raw types because the document class is only
   * known at run time.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public SpringDataContextFactory(ClassLoader classLoader, ElasticsearchClient elasticsearchClient, Set<String> indices,
      Map<String, Class<?>> jsonSchema) {
    this.jsonSchema = jsonSchema;

    DynamicType.Builder<SpringDataDocumentModel> builder = new ByteBuddy().subclass(SpringDataDocumentModel.class)
        .modifiers(Visibility.PUBLIC, TypeManifestation.ABSTRACT);
    for (Map.Entry<String, Class<?>> entry : jsonSchema.entrySet()) {
      // Reserved names are not declared again: id is SpringDataDocumentModel's own.
      if (!SpringDataKeyword.contains(entry.getKey())) {
        builder = builder.defineField(entry.getKey(), entry.getValue(), Visibility.PUBLIC);
      }
    }
    // Every index class extends this single abstract class, so all indices share one set of
    // fields.
    abstractDocumentClass = builder.make().load(classLoader).getLoaded();

    // One template and one repository factory serve every index; getEntityInformation reads each
    // concrete class's @Document to find its index name.
    ElasticsearchTemplate template = new ElasticsearchTemplate(elasticsearchClient);
    ElasticsearchRepositoryFactory repositoryFactory = new ElasticsearchRepositoryFactory(template);
    for (String index : indices) {
      // With writeTypeHint set to FALSE, Spring Data does not store a class type hint in each
      // document, so stored documents hold only the id and the schema fields.
      AnnotationDescription document = AnnotationDescription.Builder.ofType(Document.class)
          .define("indexName", index).define("writeTypeHint", WriteTypeHint.FALSE).build();
      // A class per index is needed because @Document fixes one index name per class; having no
      // fields of its own, each concrete class has exactly the abstract class's fields.
      Class<? extends SpringDataDocumentModel> documentClass = new ByteBuddy().subclass(abstractDocumentClass)
          .modifiers(Visibility.PUBLIC).annotateType(document).make().load(classLoader).getLoaded();
      indexDocumentAssociation.put(index, documentClass);
      components.put(index, new SpringDataComponent(
          new SimpleElasticsearchRepository(repositoryFactory.getEntityInformation(documentClass), template)));
    }
  }

  public Class<? extends SpringDataDocumentModel> getAbstractDocumentClass() {
    return abstractDocumentClass;
  }

  public Class<? extends SpringDataDocumentModel> getConcreteDocumentClass(String index) {
    // Returns null for an index that was not passed to the constructor.
    return indexDocumentAssociation.get(index);
  }

  public SpringDataComponent<SpringDataDocumentModel> getComponentInstance(String index) {
    return components.get(index);
  }

  public Map<String, Class<? extends SpringDataDocumentModel>> getIndexDocumentAssociation() {
    return indexDocumentAssociation;
  }

  /**
   * The accessible field of that name in the document classes, or null when the schema has none.
   */
  public Field getDocumentField(String name) {
    Field field = null;
    if (jsonSchema.containsKey(name)) {
      // getDeclaredField does not search superclasses, so the owner must be the class that
      // declares the field: SpringDataDocumentModel for the id, the generated abstract class for
      // every other schema field.
      Class<?> owner = SpringDataKeyword.ID_FIELD.equals(name) ? SpringDataDocumentModel.class : abstractDocumentClass;
      try {
        field = owner.getDeclaredField(name);
        field.setAccessible(true);
      } catch (NoSuchFieldException e) {
        // a reserved name the classes do not declare
      }
    }
    return field;
  }
}
