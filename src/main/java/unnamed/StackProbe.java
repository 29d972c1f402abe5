package unnamed;

/** Made only to read the stack of the code that makes it (LogUtils). */
public class StackProbe extends Throwable {
}
