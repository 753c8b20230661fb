package alvitor.repository;

import alvitor.CTException;

/**
 * Instances of <tt>RepositoryException</tt> will be thrown when repository
 * Objects faced any fault; The fault might for example be caused by any
 * security fault or other exception which occured inside of the repository
 * class.
 *
 */
public class RepositoryException extends CTException
{
    static int mode = 0;

    /**
     * The Constructor.
     * @param s A fault detected by repository inner methods.
     */
    RepositoryException(String s)
    {
        super(s);
    }

}
