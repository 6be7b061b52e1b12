/*
 * Stand-in for a book program, a separately built application that the launcher installs and
 * starts. UpdateServer builds it into the jar that each book.xml names. It prints its arguments
 * and its working folder, then ends.
 */
package stubs;

import java.io.File;

public class BookProgram {

    public static void main(String[] args) {
        StringBuilder arguments = new StringBuilder();
        for (String arg : args) {
            arguments.append(' ').append(arg);
        }
        System.out.println("Book started with arguments:" + arguments);
        System.out.println("Working folder: " + new File("").getAbsolutePath());
    }
}
