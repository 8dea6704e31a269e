/*
 * Checks fileloading's static calls from the engine by running them on the renderer thread through
 * Engine.call and comparing their answers, the files written and the engine's log lines. Each test
 * starts and destroys its own activity through Engine.with.
 */
package com.welnevex.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C12 Assets and C13 Preferences: fileloading's calls from the engine. */
@RunWith(RobolectricTestRunner.class)
public class FileloadingTest
{
    /**
     * Looks up fileloading's static method by name and argument count, so the arguments must match
     * one declared method.
     */
    static Object f( String method, Object... args ) { return Engine.call( fileloading.class, method, args ); }

    @Test
    public void assetsReachTheEngineAndTheFilesDir() throws Exception
    {
        Engine.with( host -> {
            // A length of -1 reads the whole asset: "hello asset\n" is 12 bytes, and that is the
            // length the log line shows.
            assertEquals( true, f( "doLoadFile", "test.txt", -1 ) );
            assertEquals( asList( "fileloading.loadFile test.txt 12" ), Host.logged( "engine", "fileloading.loadFile" ) );
            assertEquals( true, f( "doFileExists", "test.txt" ) );
            // doDumpFile copies the asset into the files directory, where the next line reads it
            // back.
            assertEquals( true, f( "doDumpFile", "test.txt" ) );
            assertEquals( "hello asset\n", new String( Files.readAllBytes( new File( host.activity.getFilesDir(), "test.txt" ).toPath() ), "UTF-8" ) );
        });
    }

    @Test
    public void partialReadsAndMissingAssets() throws Exception
    {
        Engine.with( host -> {
            // With length 5 the log records 5. The missing asset adds no log line, so only this
            // one line is expected below.
            assertEquals( true, f( "doLoadFile", "test.txt", 5 ) );
            assertEquals( false, f( "doLoadFile", "missing.txt", -1 ) );
            assertEquals( false, f( "doFileExists", "missing.txt" ) );
            assertEquals( false, f( "doDumpFile", "missing.txt" ) );
            assertFalse( new File( host.activity.getFilesDir(), "missing.txt" ).exists() );
            assertEquals( asList( "fileloading.loadFile test.txt 5" ), Host.logged( "engine", "fileloading.loadFile" ) );
        });
    }

    @Test
    public void preferencesComeBackAndMissingKeysDoNot() throws Exception
    {
        Engine.with( host -> {
            assertEquals( true, f( "doSetPreferencesString", "core2.best", "4200" ) );
            assertEquals( true, f( "doGetPreferencesString", "core2.best" ) );
            assertEquals( false, f( "doGetPreferencesString", "core2.none" ) );
            assertEquals( asList( "fileloading.loadPrefs core2.best 4200" ), Host.logged( "engine", "fileloading.loadPrefs" ) );
            // Clears the activity's preferences so the stored key does not stay behind.
            host.activity.getPreferences( 0 ).edit().clear().commit();
        });
    }
}
