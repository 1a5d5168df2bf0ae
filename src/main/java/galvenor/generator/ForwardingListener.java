/*
 * Routes each state the dispatcher emits straight into the generator's queues through add.
 */
package galvenor.generator;

class ForwardingListener extends EventDispatcher
{
    final MotorolaDriver driver;

    final MotorolaGenerator generator;

    ForwardingListener(MotorolaDriver driver, MotorolaGenerator generator)
    {
        this.driver = driver;
        this.generator = generator;
    }

    @Override public void emit(MotorolaState state)
    {
        this.generator.add(state);
    }
}
