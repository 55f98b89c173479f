/*
 * Float-precision variant of UlDouble: the inherited _value is narrowed to float when read or
 * stored to a row, the domain reported is type 4, and destroy returns the object to the shared
 * memory manager.
 */
package welredex.ultralite.runtime;

public class UlReal extends UlDouble implements Reusable {

    @Override
    public    UlValue        destroy()
    {
        Support._memmgr.freeUlReal( this );
        return null;
    }

    @Override
    public    UlDomain  getDomain()
    {
        return UlDomain.alloc( 4, 0, 0);
    }

    @Override
    public    float         getRealValue()
    {
        return (float) _value;
    }

    @Override
    public    void          setValue( float value )
    {
        _value = value;
    }

    public    void        retrieve( RowRetrieve r )
    {
        _value = r.retrieveReal();
    }

    public    void        store( RowStore r )
    {
        r.storeReal( (float) _value );
    }
}
