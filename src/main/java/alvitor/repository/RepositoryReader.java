package alvitor.repository;

/**
 * A reader lists the repositories of one kind (files in a directory, slots of a
 * smart-card library) and creates repository objects for them.
 */
public interface RepositoryReader
{
}
