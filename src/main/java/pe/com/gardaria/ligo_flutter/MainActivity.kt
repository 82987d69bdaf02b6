/*
 * Bridges a Flutter app to native Android services through four method-channel names. onCreate
 * registers plugins, turns on Firebase messaging auto-init and builds the Customer.io client. It
 * then installs three handlers: one echoes a string, one identifies a user in Customer.io and
 * registers the device's FCM token, and one opens the VisaNet payment form from a "|"-separated
 * argument. The payment request and its outcome travel on different channels, because
 * onActivityResult pushes the outcome to Flutter on the reply channel. The Customer.io client must
 * be built before createNewUser runs, since that method reads the shared instance.
 */
package pe.com.gardaria.ligo_flutter

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import io.customer.sdk.CustomerIO
import io.customer.sdk.data.model.Region
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import lib.visanet.com.pe.visanetlib.VisaNet
import lib.visanet.com.pe.visanetlib.data.custom.Channel
import lib.visanet.com.pe.visanetlib.presentation.custom.VisaNetViewAuthorizationCustom

class MainActivity: FlutterActivity(){

    /**
     * Each name below must match, character for character, the channel name the Dart side opens;
     * the same name on both sides pairs the handler with its caller.
     */
    private val CHANNEL = "flutter.sendString"
    private val CHANNEL_VISA = "samples.flutter.dev/battery"
    private val CHANNEL_VISA_CALL = "samples.flutter.dev/resp"
    private val CHANNEL_COSTUMER_IO = "samples.flutter.dev/costumer_io"

    override fun onCreate(savedInstanceState:Bundle?) {

        super.onCreate(savedInstanceState)
        // The `!!` throws if the engine is not attached yet; the channels below use `?.` on the
        // same engine instead.
        GeneratedPluginRegistrant.registerWith(this.flutterEngine!!)

        //Firebase
        FirebaseApp.initializeApp(this.application);
        // With auto-init on, Firebase can create the FCM token that createNewUser later fetches.
        FirebaseMessaging.getInstance().isAutoInitEnabled = true

        //CustomerIO
        val cioConfig = CustomerIO.Builder(
            siteId = "YOUR_SITE_ID",
            apiKey = "YOUR_API_KEY",
            appContext = this.application
        )
        cioConfig.setRegion(Region.EU)
        cioConfig.setRequestTimeout(8000L)
        // build() sets up the instance that CustomerIO.instance() returns; createNewUser depends
        // on this running first.
        cioConfig.build()

        MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger, CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "callSendStringFun" -> {
                    // A missing "arg" is passed on as null.
                    showHelloFromFlutter(call.argument("arg"))
                    result.success(sendString())
                }
                else -> result.notImplemented()
            }
        }

        // Only "createUser" is matched here, and any other method name gets no reply.
        MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger, CHANNEL_COSTUMER_IO).setMethodCallHandler { call,
                                                                                                                result ->
            when (call.method) {
                "createUser" -> {
                    // The cast throws if Flutter sends anything other than a String.
                    val argument = call.arguments as String
                    // Returns the first field at once, while the FCM token registration started
                    // inside finishes later.
                    val idUser = createNewUser(argument)
                    result.success(idUser)
                }

            }
        }

        // Expects one "|"-separated string with at least 13 fields in this fixed order. Fewer
        // fields, or a non-numeric field 1, throws before the try block. No reply is sent here;
        // the outcome reaches Flutter later from onActivityResult on CHANNEL_VISA_CALL, or at once
        // as "keyError" there if the payment form can't be started.
        MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger, CHANNEL_VISA).setMethodCallHandler { call, _ ->

            val arr = call.arguments.toString().split("|")

            val tokenVISA = arr[0]
            val montIGV = arr[1].toDouble()
            val impUniAppURL = arr[2]
            val merIdPRO = arr[3]
            val purchaseNumber = arr[4]
            val certificateHost = arr[5]
            val certificatePin = arr[6]
            val device = arr[7]
            val nombreCompleto = arr[8]
            val correo = arr[9]
            val purcsNumber = arr[10]
            val docTypeAdress = arr[11]
            val ciudadAdress = arr[12]

            //Map de comunicación VISA
            val data = hashMapOf<String, Any>(
                "securityToken" to tokenVISA,
                "channel" to Channel.MOBILE, //MOBILE, WEB ó BOTH
                "countable" to true,
                "merchant" to merIdPRO,
                "purchaseNumber" to purchaseNumber,
                "amount" to montIGV,
                "mdd" to hashMapOf(
                    "4" to nombreCompleto,
                    "21" to correo,
                    "32" to ciudadAdress,
                    "75" to purcsNumber,
                    "77" to docTypeAdress
                ),
                "endPointURL" to impUniAppURL,
                "certificateHost" to certificateHost,
                "certificatePin" to certificatePin
            )

            // The string "0" marks that there is no device token: "abc" adds userToken, and "0"
            // leaves the key out.
            if (device != "0") {
                data["userToken"] = device
            }

            val customAutorizacion = VisaNetViewAuthorizationCustom()
            // The form's merchant button takes its colour from a local colour resource.
            customAutorizacion.buttonColorMerchant = R.color.visanet_black

            try {
                // This call only opens the form; the result reaches onActivityResult later.
                VisaNet.authorization(this, data, customAutorizacion) //Levanta el formulario de pago

            } catch (ex: Exception) {
                println("Error=>" + ex.message)
                println(ex.message)
                // A null exception message becomes "", so Flutter always receives a String here.
                MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger, CHANNEL_VISA_CALL).invokeMethod("keyError", ex.message ?: "")
            }

        }

    }


    /**
     * Every payment result reaches Flutter as exactly one of "keySuccess", "keyError" or "cancel" on
     * CHANNEL_VISA_CALL; other request codes are not the payment's and send nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        println("ErrorAAAAAAAAA.........")
        // Only results that carry this request code are treated as payment results.
        var requestCodeAUTHORIZATION:Int = 58937;

        if (requestCode == requestCodeAUTHORIZATION) {
            println("ErrorBBBEEEEEEEEEEEE.........")

            // A null Intent counts as a cancel, whatever resultCode holds.
            if (data != null) {
                println("ErrorADDDDD.........")
                if (resultCode == RESULT_OK) {
                    println("ErrorArrrrrrrrrrr.........")
                    // If the extra is missing this is null, and the null goes both to Flutter and
                    // to the Toast.
                    val get = data.extras?.getString("keySuccess")
                        println(get);
                    MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger, CHANNEL_VISA_CALL).invokeMethod("keySuccess", get)
                    Toast.makeText(applicationContext, get, Toast.LENGTH_LONG).show()
                }else {
                    println("ErrorTTTTTTTTTTTTTTTT.........")
                    // A missing "keyError" extra falls back to "". Any resultCode other than
                    // RESULT_OK, including RESULT_CANCELED with data present, is reported as an
                    // error.
                    val ds = data.extras?.getString("keyError") ?: ""
                    println(ds);
                    MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger, CHANNEL_VISA_CALL).invokeMethod("keyError", ds)
                    Toast.makeText(applicationContext, ds, Toast.LENGTH_LONG).show()
                }

            }else{
                println("Errorffffffffffffff.........")
                MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger, CHANNEL_VISA_CALL).invokeMethod("cancel", "cancel")
                Toast.makeText(applicationContext, "Cancel...", Toast.LENGTH_LONG).show()

            }

        } else {
            // Results for other request codes only show a Toast and send nothing to Flutter.
            println("ErrorBBBBBBBBBB.........")
            Toast.makeText(applicationContext, "pruebaaaaaaaa...", Toast.LENGTH_LONG).show()
        }
        println("ErrorCCCCCCCCCCCCCCCC.........")

    }


    private fun showHelloFromFlutter(argFromFlutter: String?) {
        Toast.makeText(this, argFromFlutter, Toast.LENGTH_SHORT).show()
    }

    private fun createNewUser(userFields: String): String {
        val arr = userFields.split("|")
        val id = arr[0]
        val phoneNumber = arr[1]
        val firstName = arr[2]
        val lastName = arr[3]
        val email = arr[4]


        // Both the id and the email are stored under two trait keys each.
        CustomerIO.instance().identify(
            identifier = id, traits = mapOf(
                "id" to id,
                "id_client" to id,
                "email" to email,
                "from_address" to email,
                "cell" to phoneNumber,
                "name" to firstName,
                "last_name" to lastName
            )
        )


        // The listener runs asynchronously after this method has already returned the id. A failed
        // task logs the error and registers no token.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                print("Fetching FCM registration token failed")
                println(task.exception)
                return@OnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            // Log
            val msg = "TokenIO: $token"
            println(msg)

            // Registro de DispositivoIO
            CustomerIO.instance().registerDeviceToken(token)

        })


        return id;
    }




    private fun getBatteryLevel(): String {
        return "Nivel 100%"
    }

    private fun sendString(): String {
        return "Hello from Kotling";
    }

}
