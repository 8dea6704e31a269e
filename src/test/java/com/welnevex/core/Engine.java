package com.welnevex.core;

import java.lang.reflect.Method;

/** Test helper: the engine's side of a running activity (started with Host). */
class Engine
{
    interface Work { void run( Host host ) throws Exception; }

    static Host host;

    /** Starts the activity, does the work and always destroys the activity. */
    static void with( Work work ) throws Exception
    {
        host = new Host();
        try { work.run( host ); } finally { host.destroy(); host = null; }
    }

    /** Calls the static cls.name(args), private ones too, on the renderer thread as JNI does; returns its result. */
    static Object call( final Class<?> cls, final String name, final Object... args )
    {
        final Object[] out = new Object[2];
        host.onRenderer( new Runnable()
        {
            public void run()
            {
                try
                {
                    for ( Method m : cls.getDeclaredMethods() )
                    {
                        if ( m.getName().equals( name ) && m.getParameterCount() == args.length )
                        {
                            m.setAccessible( true );
                            out[0] = m.invoke( null, args );
                            return;
                        }
                    }
                    out[1] = new NoSuchMethodException( name );
                }
                catch ( Throwable t ) { out[1] = t; }
            }
        });
        if ( out[1] != null ) throw new AssertionError( name, (Throwable) out[1] );
        return out[0];
    }
}
