/*
 * Adapts a Props to AbstractValueHolder, firing a change event only when a stored value actually
 * changes.
 */
package octopus.utils;

public class PropsValueHolder extends AbstractValueHolder<String,Object>
{
    private final Props props;

    public PropsValueHolder()
    {
        props = new DynProps();
    }

    public PropsValueHolder(final Props props)
    {
        this.props = props;
    }

    @Override
    public void putValue(final String key,final Object value)
    {
        // Uses nullEquals, so setting null over null, or an equal value, neither writes nor fires.
        final Object oldValue = props.get(key);
        if(!Utils.nullEquals(oldValue,value))
        {
            props.set(key,value);
            fireValueChanged(key,oldValue,value);
        }
    }


}
