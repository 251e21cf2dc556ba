/*
 * Wraps a Spring Data repository keyed by String ids with batch insert, get, update, upsert and
 * delete operations that check each id's existence before writing. Insert and update throw on the
 * first conflicting document before anything is saved. Upsert and delete instead report, per id,
 * whether the document existed beforehand.
 */
package com.drarara.xdi.elasticsearch.springdata.v9;

import com.drarara.xdi.elasticsearch.core.common.ElasticSearchException;
import com.drarara.xdi.elasticsearch.core.common.Messages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.elasticsearch.repository.ElasticsearchRepository;

public class SpringDataComponent<T extends SpringDataDocumentModel> {

  private ElasticsearchRepository<T, String> repository;

  private boolean exists(String id) {
    return repository.existsById(id);
  }

  public SpringDataComponent(ElasticsearchRepository<T, String> repository) {
    this.repository = repository;
  }

  /**
   * Every non-null id is checked before saveAll, so one existing id rejects the whole batch and
   * nothing is written, while documents with a null id pass the check. The returned ids are read
   * from the saved documents in the order saveAll yields them.
   */
  public List<String> insert(List<T> documents) throws ElasticSearchException {
    List<String> identities = new ArrayList<String>();

    for( T document : documents ) {
      String id = document.getId();
      if (id != null && exists(id)) {
        throw new ElasticSearchException(Messages.formatIdFound(id));
      } 
    }
    
    Iterable<T> documentsSaved = repository.saveAll(documents);

    for( T document : documentsSaved ) {
      identities.add(document.getId());
    }

    return identities;
  }

  public List<T> get(List<String> identities) {
    List<T> documents = new ArrayList<T>();
    Iterable<T> documentsFound = repository.findAllById(identities);
    for( T document : documentsFound ) {
      documents.add(document);
    }
    return documents;
  }

  /**
   * Every document must carry an id that already exists; a null or unknown id throws before any
   * document in the list is saved.
   */
  public void update(List<T> documents) throws ElasticSearchException {    
    for( T document : documents ) {
      String id = document.getId();
      if (id == null || !exists(id)) {
        throw new ElasticSearchException(Messages.formatIdNotFound(id));
      } 
    }
    
    repository.saveAll(documents);
  }

  /**
   * Existence is recorded before saving, so each saved id maps to true if it already existed and
   * false if it is new. A repeated id keeps a single entry at the position where it first
   * appeared.
   */
  public Map<String, Boolean> upsert(List<T> documents) {
    Map<String, Boolean> result = new LinkedHashMap<>();
    Set<String> updated = new HashSet<>();

    for( T document : documents ) {
      String id = document.getId();
      if (id != null && exists(id)) {
        updated.add(id);
      }
    }
    
    Iterable<T> items = repository.saveAll(documents);
    for( T document : items ) {
      String id = document.getId();
      result.put(id, updated.contains(id));
    }

    return result;
  }

  /**
   * Each id maps to whether it existed before the delete, and repeated ids collapse to one entry.
   * Ids that did not exist are still passed to deleteAllById.
   */
  public Map<String, Boolean> delete(List<String> identities) {
    Map<String, Boolean> deleted = new LinkedHashMap<>();

    for( String id : identities ) {
      deleted.put(id, exists(id));
    }
    
    repository.deleteAllById(identities);

    return deleted;
  }
}
