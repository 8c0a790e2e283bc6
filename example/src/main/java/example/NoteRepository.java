/*
 * Spring Data repository giving CRUD access to Note entities by Long id.
 */
package example;

import org.springframework.data.repository.CrudRepository;

public interface NoteRepository extends CrudRepository<ExampleApplication.Note, Long> {
}
