package nz.org.minolin.quake;

import java.io.File;

import stubs.server.CognitoStandIn;
import stubs.server.PlacesStandIn;
import stubs.server.QuakeApiStandIn;
import stubs.server.SqsStandIn;

/**
 * Starts the stand-in servers of stubs/ on the ports the app's resources name, with the sample
 * data, and points the AWS SDK's regions at the Cognito stand-in.
 */
final class StandIns implements AutoCloseable {
    final QuakeApiStandIn api;
    final PlacesStandIn places;
    final SqsStandIn sqs;
    final CognitoStandIn cognito;

    private StandIns() throws Exception {
        // Set before anything else, so the AWS SDK reads its regions from this file and points
        // them at the Cognito server.
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride",
                new File("stubs/aws-regions.xml").getAbsolutePath());
        // 18080 is the port the app's API URLs use.
        api = QuakeApiStandIn.start(18080, new File("stubs/data/quake-api.json"));
        places = PlacesStandIn.start(PlacesStandIn.DEFAULT_PORT, new File("stubs/data/places.json"));
        sqs = SqsStandIn.start(SqsStandIn.DEFAULT_PORT, new File("target/sqs-messages.txt"));
        cognito = CognitoStandIn.start(CognitoStandIn.DEFAULT_PORT, new File("target/cognito-stand-in.p12"));
        // Makes this JVM accept the Cognito server's certificate.
        cognito.trustInThisJvm();
    }

    static StandIns start() throws Exception {
        return new StandIns();
    }

    @Override
    public void close() {
        api.close();
        places.stop();
        sqs.stop();
        cognito.stop();
    }
}
