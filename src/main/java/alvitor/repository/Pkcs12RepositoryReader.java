package alvitor.repository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Instances of this class list the PKCS#12 repository files with a given
 * suffix inside of a directory and create repositories for them.
 * 
 */
public class Pkcs12RepositoryReader implements RepositoryReader
{

    /**
     * The Pkcs12Repository Reader Constructor.
     * @param properties A <tt>RepositoryProperties</tt> instance containing
     * propertys for instanciated repository objects.
     * @throws RepositoryException
     * @throws IOException
     */
    public Pkcs12RepositoryReader(RepositoryProperties properties)
        throws RepositoryException, IOException
    {
        this.refreshRepositories();
        this.properties = properties;
    }
    /**
     * The Pkcs12Repository Reader Constructor.
     * @param inStream An <tt>InputStream</tt> to read the repository
     * property file from.
     * @throws RepositoryException
     * @throws IOException
     */
    public Pkcs12RepositoryReader(InputStream inStream)
    throws RepositoryException, IOException
    {
        refreshRepositories();
        properties = new RepositoryProperties();
        properties.load(inStream);
    }

    /**
     * Get some information about the repository.
     * 
     * @return The os, directory and suffix of this reader as text.
     */
    public String getInfo()
    {
        return decodeString("") + os + decodeString("") + directory + decodeString("") + suffix;
    }

    /**
     * Get the system dependet Separator text.
     * 
     * @return The seperator string for a specific os.
     */
    public String getSeparator()
    {
        return separator;
    }

    /**
     * Get the name of used operation system as string.
     * 
     * @return The name of the operation system.
     */
    public String getOs()
    {
        return os;
    }

    /**
     * Sets the directory containg the repository files and suffix of theses
     * files.
     * 
     * @param dir The path to the repository directory, where all the files
     * containing user's private and public key belong to.
     * @param suf The suffix of the files which are containing
     * user's private and public key
     */
    public void setReaderFeatures(String dir, String suf)
    {
        directory = dir;
        suffix = suf;
        refreshRepositories();
    }

    /**
     * Gets the string array of the available repositories.
     * @return A String array of avaiable repositories inside of the directory.
     */
    public String[] getAvaiableRepositorys()
    {
        if (repositories != null)
            return repositories;
        refreshRepositories();
        return repositories;
    }

    /**
     * Returns a count of all avaiable repositories.
     * 
     * @return The value of reposities count.
     */
    public int getRepositorysNumber()
    {
        if (repositories != null)
            return repositories.length;
        refreshRepositories();
        if (repositories != null)
            return repositories.length;
        else
            return 0;
    }

    /**
     * Get an class instance of a specific user's repository or object.
     * @param name the name of an specific user.
     * @return A user's repository.
     * @throws RepositoryException
     */
    public Repository getInstance(String name) throws RepositoryException
    {
        return new Pkcs12Repository(properties, name);
    }

    /**
     * Get an class instance of a specific user's repository or object.
     * @param i The index value of a specific user.
     * @return A user's repository.
     * @throws RepositoryException
     */
    public Repository getInstance(int i) throws RepositoryException
    {
        return new Pkcs12Repository(properties, repositories[i]);
    }

    /**
     * Some Methods requires a reader object or connection object to read from a
     * repository.
     * 
     * @return A reader object or NULL.
     */
    public Object getReader()
    {
        return null;
    }

    /**
     * Refreshes the list of repositories.
     */
    private void refreshRepositories()
    {
        File file = new File(directory);
        repositories = file.list(new ExtensionFilter(this));
    }

    /**
     *  The seperator text.
     */
    private String separator = System.getProperty(decodeString(""));

    /**
     *  The name of the os.
     */
    private String os = System.getProperty(decodeString(""));

    /**
     *  The name of the directory.
     */
    private String directory = "";

    /**
     *  The repository suffix.
     */
    private String suffix = decodeString("");

    /**
     *  Stores all available repositories in this array.
     */
    private String repositories[];

    /**
     *  Stores all available properties in this object.
     */
    private RepositoryProperties properties = null;

    /**
     * Get the repositories suffix, need to filter out the files inside of
     * the directory to find the available user's repositories.
     * @return The name of the files extension.
     */
    static String getSuffix(Pkcs12RepositoryReader reader)
    {
        return reader.suffix;
    }

    /**
     * XORs every character with a repeating five-value key.
     */
    private static String decodeString(String keyString)
    {
        char data[] = keyString.toCharArray();
        int j = 0;
        while(j < data.length)
        {
            int mask;
            switch(j % 5)
            {
            case 0: // '\0'
                mask = 53;
                break;

            case 1:
                mask = 123;
                break;

            case 2: // '\002'
                mask = 37;
                break;

            case 3: // '\003'
                mask = 41;
                break;

            default:
                mask = 91;
                break;
            }
            data[j] = (char)(data[j] ^ mask);
            j++;
        }

        return new String(data);
    }

}// end class Pkcs12RepositoryReader
