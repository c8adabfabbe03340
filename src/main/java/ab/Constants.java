package ab;

/**
 * Implemented by most ab classes; it holds no members.
 */
public interface Constants
{
}
