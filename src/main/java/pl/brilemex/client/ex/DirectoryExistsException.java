package pl.brilemex.client.ex;

/**
 * Occurs when there is an attempt to create a folder, and the folder already exists
 */
public class DirectoryExistsException extends Exception {
    private String name;

    public DirectoryExistsException(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
