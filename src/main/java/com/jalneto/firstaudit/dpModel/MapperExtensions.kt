/*
 * Keeps one parsed JSONMapper and one AppConfigurationMapper in memory, each built from a JSON
 * string with Gson and copied into App.sharedPrefs. Setters parse, cache, then store the string;
 * getters return the cache or reparse the stored string. App.sharedPrefs must be set before any
 * call.
 */
package com.jalneto.firstaudit.dpModel

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.jalneto.firstaudit.App
import com.jalneto.firstaudit.helper.DebugHelper

/**
 * Top-level shortcut; each read calls getJsonData, so it throws the same way when nothing is
 * stored.
 */
val jsonData: JSONMapper
    get() = MapperExtensions.getJsonData()

val configurationModules: AppConfigurationMapper
    get() = MapperExtensions.getConfigurationData()

object MapperExtensions {

    private  var jsonObject   : JSONMapper? = null
    private  var configurationObject   : AppConfigurationMapper? = null

     fun  setJsonData(jsonString:String,response:(Boolean,JSONMapper?, String)-> Unit) {
        try {
            // Empty input is rejected without parsing, and the callback then gets the previous
            // cached mapper, which may be null.
            if (jsonString != "") {
               jsonObject = Gson().fromJson(jsonString,JSONMapper::class.java)
               App.sharedPrefs!!.putValue(App.sharedPrefs!!.keyJsonString,jsonString)
                response(true, jsonObject,"")
            } else {
                response(false, jsonObject,"jsonString: $jsonString is empty")
            }
        } catch (e: JsonSyntaxException) {
            // A parse failure throws before the assignment, so the cache and stored string stay
            // unchanged and the error text goes to the callback.
            DebugHelper.writeExceptionError("setJsonData",jsonString, e.toString())
            response(false, jsonObject, e.toString())
        } catch (e:Exception){
            DebugHelper.writeExceptionError("setJsonData",jsonString, e.toString())
            response(false, jsonObject, e.toString())
        }
    }

     fun  getJsonData() : JSONMapper{

      return jsonObject ?: let {
              val tempJsonString = App.sharedPrefs!!.getValue(App.sharedPrefs!!.keyJsonString,"") as String
              if(tempJsonString != ""){
                jsonObject =     Gson().fromJson(tempJsonString,JSONMapper::class.java)
                return jsonObject!!
              }else{
                  // With nothing cached and nothing stored, no call to setJsonData has succeeded,
                  // so reading is an error.
                  throw  IllegalArgumentException("The json file  has not been created ")

              }
          }
    }

    fun  setConfigurationData(configurationString:String): Boolean {

        if (configurationString != "") {
            // Unlike setJsonData there is no catch here, so a malformed string throws to the
            // caller before anything is stored.
            configurationObject = Gson().fromJson(configurationString,AppConfigurationMapper::class.java)
            App.sharedPrefs!!.putValue(App.sharedPrefs!!.keyAppConfiguration,configurationString)
        return true
        } else {
        return false
        }
    }

     fun  getConfigurationData(): AppConfigurationMapper {
        return configurationObject ?: let {
            val confJson = App.sharedPrefs!!.getValue(App.sharedPrefs!!.keyAppConfiguration,"") as String
            if(confJson != ""){
               configurationObject =  Gson().fromJson(confJson,AppConfigurationMapper::class.java)

               return  configurationObject!!
            }
            else{
                // The fallback is not cached, so each call without stored configuration repeats
                // this lookup, resets the number to -1 and returns a new empty mapper.
                App.sharedPrefs!!.putValue(App.sharedPrefs!!.keyConfigurationNumber,-1)
                Log.d("AppConfig","The Configuration  has not been created ")
                //No raise an exception we let the routine identify this
            }
           return  AppConfigurationMapper()
        }
    }
}
