package com.welbenex.ecd.core;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This is a tailored class loader that can load resources from a given path prefix, without
 * modifying the existing Java System classpath.
 */
public class DynamicClassLoader extends ClassLoader{

    /* holds The path prefix (path to the base location of the resources)  */
    private String pathPrefix;
    
    
    /**
     * Constructs a class loader that will look for (non system)resources (classes) in the path specified. All
     * requests are delegated to the parent ClassLoader first
     * @param classRoot The path pointing to the folder containing the class. 
     */
    public DynamicClassLoader(String classRoot) {
        this(new File(classRoot));
    }

    /**
     * Constructs a class loader that will look for (non system)resources (classes) in the path specified. All
     * requests are delegated to the parent ClassLoader first
     * @param classRoot The file object, originating from the root of the path containing the class 
     */
    public DynamicClassLoader(File classRoot) {
      
        //no explicit parent is specified, thus delegate to the system classloader
        //they can load standard java classes
        init( classRoot);      
    }

    /**
     * Constructs a class loader that will look for non system resources (classes) in the current
     * directory. All requests are delegated to the specified parentClassLoader.
     * @param parent The ClassLoader to delegate to
     */
    public DynamicClassLoader(ClassLoader parent) {
        this(parent, new File("."));
    }

    /**
     * Constructs a class loader that will look for non system resources (classes) in the path specified. All
     * requests are delegated to the specified parentClassLoader.
     * @param classRoot The path pointing to the folder containing the class
     * @param parent The ClassLoader to delegate to
     */
    public DynamicClassLoader(ClassLoader parent,String classRoot) {         
        this(parent, new File(classRoot));
    }

    /**
     * Constructs a class loader that will look for non system resources (classes) in the path specified. All
     * requests are delegated to the specified parentClassLoader.
     * @param classRoot The file object, originating from the root of the path containing the class 
     * @param parent The ClassLoader to delegate to
     */
    public DynamicClassLoader(ClassLoader parent, File classRoot) {
        //Call the parent ClassLoader constructor ...
        super(parent);
        init(classRoot);
    }
    
   /*
    * helperMethod to initialize the classloader resource search folder passed in as a File object
    */
   private void init(File classRoot){
        if( !classRoot.exists() || !classRoot.isDirectory()) { 
            throw new IllegalArgumentException(
                "The file folder (path prefix) parameter must exist and be a directory"
            );            
        }      
        try {         
            pathPrefix = classRoot.getCanonicalPath(); 
        } 
        catch(Exception createE){
            throw new IllegalArgumentException("Could not obtain canonical path from folder (path prefix) object");            
        }                  
    }

    /**
     * Finds a resource relative to the path prefix folder.
     */     
    @Override
    protected java.net.URL findResource(String resName) {
        
        String path = null;        
        URL urlToResource = null;
        
        if(pathPrefix.endsWith(File.separator)){
            path = pathPrefix + resName;                    
        }
        else {
            path = pathPrefix + File.separator + resName;                                
        }        
        
        File resource = new File(path);
        if(resource.exists()){
             //create an url to it
            try {
                urlToResource = resource.toURI().toURL();
            }
            catch(MalformedURLException mux){
                urlToResource = null;
            }                                      
        }
        else {
            /*we could not find the resource in the path prefix folder specified
             *Just silently return null so that another classloader can try
             */
            urlToResource = null;
        }    
           
            
        return urlToResource;
    }//findResource
    
    /*
     * Returns an enumeration holding at most the single resource found by findResource
     */
     protected Enumeration<java.net.URL> findResources(final String name) throws IOException{
         return new  Enumeration<URL>(){              
            URL resource = findResource(name);
            public boolean hasMoreElements() {                    
               return (resource != null);
            }
            public URL nextElement() {
               if (!hasMoreElements()) {
                  throw new NoSuchElementException();
               }
               URL next = resource;
               resource = null;
               return next;
            }
         };
     }
     
   

        
}//end class DynamicClassLoader
