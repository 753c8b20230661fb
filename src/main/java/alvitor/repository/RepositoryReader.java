package alvitor.repository;

/**
 * A reader lists the repositories of one kind (files in a directory, slots of a
 * smart-card library) and creates repository objects for them.
 */
public interface RepositoryReader
{
    /**
     * @return a description of the reader
     */
    public String getInfo();

    /**
     * @return the names of the available repositories
     */
    public String[] getAvaiableRepositorys();

    /**
     * @return the number of available repositories
     */
    public int getRepositorysNumber();

    /**
     * @param name the name of a repository
     * @return the repository of that name
     * @throws RepositoryException if the repository cannot be created
     */
    public Repository getInstance(String name) throws RepositoryException;

    /**
     * @param index the index of a repository in {@link #getAvaiableRepositorys()}
     * @return the repository at that index
     * @throws RepositoryException if the repository cannot be created
     */
    public Repository getInstance(int index) throws RepositoryException;

    /**
     * @return the object the reader reads through, or null
     */
    public Object getReader();
}
