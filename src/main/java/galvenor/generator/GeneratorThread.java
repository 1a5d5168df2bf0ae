/*
 * Loop thread that calls generateNext until interrupted; generateNext paces itself by sleeping
 * after each pass.
 */
package galvenor.generator;

class GeneratorThread extends Thread
{
    final MotorolaGenerator generator;

    GeneratorThread(MotorolaGenerator generator, String name)
    {
        super(name);
        this.generator = generator;
    }

    @Override public void run()
    {
        while (!isInterrupted()) {
            this.generator.generateNext();
        }
    }
}
