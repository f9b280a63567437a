/*
 * Sends HTTPS requests to one server origin fixed at construction, appending a path to base with
 * redirects off, fixed timeouts and token as a bearer credential. request writes an optional JSON
 * body and parses the reply as JSON, turning error statuses and timeouts into IOExceptions with
 * user-facing messages. downloadImage returns image bytes, and recipeAsset keeps media files in a
 * cache folder and keeps a file only when its SHA-256 digest equals the one from
 * RecipeAssetManifest. Each network read throws once its byte cap is passed.
 */
package com.sybezo.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

class ApiClient {
    final String base; String token;
    ApiClient(String b,String t){
        URI u = URI.create(b);
        // Only a bare HTTPS origin passes: a host is required, and user info, a query, a fragment
        // or any path other than "/" throws, so a base ending in "/v1" is rejected.
        if(!"https".equals(u.getScheme()) || u.getHost()==null || u.getUserInfo()!=null || u.getQuery()!=null || u.getFragment()!=null || (!u.getPath().isEmpty() && !u.getPath().equals("/"))) throw new IllegalArgumentException("请输入 HTTPS 服务地址");
        // Stripping trailing slashes stops base plus a path that starts with "/" from doubling the
        // slash.
        base=b.replaceAll("/+$","");token=t;
    }

    /**
     * Returns whichever JSON value the body holds, whether object, array or scalar; idem and
     * version become headers only when non-null.
     */
    Object request(String m,String p,JSONObject body,String idem,Long version)throws Exception{
        HttpURLConnection c=(HttpURLConnection)new URL(base+p).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10000);c.setReadTimeout(20000);c.setRequestMethod(m);c.setRequestProperty("Accept","application/json");c.setRequestProperty("User-Agent","AiChef/0.3 (Android)");
        if(token!=null)c.setRequestProperty("Authorization","Bearer "+token);
        if(idem!=null)c.setRequestProperty("Idempotency-Key",idem);
        if(version!=null)c.setRequestProperty("If-Match",version.toString());
        try{
            if(body!=null){c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json; charset=utf-8");try(OutputStream o=c.getOutputStream()){o.write(body.toString().getBytes(StandardCharsets.UTF_8));}}
            // Specific codes are tested first, so 401, 409 and 429 get their own messages, while
            // any other code from 400 up, such as 500, yields a message naming that code.
            int r=c.getResponseCode();if(r==401)throw new IOException("登录已过期，请重新登录");if(r==409)throw new IOException("进度已更新，请先刷新后重新确认");if(r==429)throw new IOException("尝试过于频繁，请稍后再试");if(r>=400)throw new IOException("服务暂时无法完成请求（"+r+"）");
            // The cap is checked before each write, so exactly 2,097,152 bytes pass and one more
            // byte throws; a blank body becomes an empty JSONObject.
            try(InputStream stream=c.getInputStream()){ByteArrayOutputStream b=new ByteArrayOutputStream();byte[]x=new byte[8192];int n;while((n=stream.read(x))!=-1){if(b.size()+n>2_097_152)throw new IOException("服务返回的数据过大");b.write(x,0,n);}String raw=b.toString(StandardCharsets.UTF_8.name());return raw.isBlank()?new JSONObject():new JSONTokener(raw).nextValue();}
        }catch(SocketTimeoutException t){throw new IOException("连接超时。请刷新确认结果，避免重复操作。");}finally{c.disconnect();}
    }
    byte[] downloadImage(String path)throws IOException{
        // The id must be a positive integer without a leading zero, checked before connecting:
        // "/v1/photos/12" passes, "/v1/photos/012" throws.
        if(!path.matches("/v1/photos/[1-9][0-9]*"))throw new IOException("无效的图片地址");
        // A declared length over 5,242,880 bytes is rejected before reading; an unknown length
        // (-1) passes, leaving the loop to cap the bytes actually received.
        HttpURLConnection c=(HttpURLConnection)new URL(base+path).openConnection();c.setInstanceFollowRedirects(false);c.setConnectTimeout(10000);c.setReadTimeout(20000);c.setUseCaches(false);c.setRequestProperty("Authorization","Bearer "+token);c.setRequestProperty("User-Agent","AiChef/0.3 (Android)");c.setRequestProperty("Accept","image/jpeg,image/png");try{if(c.getResponseCode()!=200)throw new IOException("图片暂时无法加载");if(c.getContentLengthLong()>5_242_880)throw new IOException("图片过大");try(InputStream stream=c.getInputStream()){ByteArrayOutputStream b=new ByteArrayOutputStream();byte[]x=new byte[8192];int n;while((n=stream.read(x))!=-1){if(b.size()+n>5_242_880)throw new IOException("图片过大");b.write(x,0,n);}return b.toByteArray();}}finally{c.disconnect();}
    }

    /**
     * Buffers the whole stream in memory, up to 1,048,576 bytes; input is not closed here, so the
     * caller must close it.
     */
    static byte[] readCatalog(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (bytes.size() + count > 1_048_576) throw new IOException("菜谱数据过大");
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    File recipeAsset(File cache,String file)throws Exception{
        // Allowing only lowercase letters and hyphens keeps separators and ".." out of the cache
        // path: "cut.mp4" passes, "../cut.mp4" throws.
        if(!file.matches("[a-z-]+\\.(jpg|mp4)"))throw new IOException("无效的菜谱素材");
        File folder=new File(cache,"licensed-recipe-v1");
        if(!folder.isDirectory()&&!folder.mkdirs())throw new IOException("无法准备素材缓存");
        File destination=new File(folder,file);String expected=RecipeAssetManifest.hash(file);
        // A cached file is reused only when its digest matches; otherwise it is downloaded again
        // and replaced.
        if(destination.isFile()&&digest(destination).equals(expected))return destination;
        HttpURLConnection c=(HttpURLConnection)new URL(base+"/v1/recipes/tomato-eggs/media/"+file).openConnection();c.setInstanceFollowRedirects(false);c.setConnectTimeout(10000);c.setReadTimeout(25000);c.setRequestProperty("Authorization","Bearer "+token);File temporary=new File(folder,file+".part");
        try{
            if(c.getResponseCode()!=200)throw new IOException("菜谱素材加载失败，请重试");
            try(InputStream source=c.getInputStream()){try(FileOutputStream out=new FileOutputStream(temporary)){byte[]buffer=new byte[8192];int bytesRead,total=0;while((bytesRead=source.read(buffer))!=-1){total+=bytesRead;if(total>10_485_760)throw new IOException("素材超过大小限制");out.write(buffer,0,bytesRead);}}}
            // Verifying before the move means destination is only ever replaced by a file with the
            // expected digest.
            if(!digest(temporary).equals(expected))throw new IOException("素材校验失败，请重试");Files.move(temporary.toPath(),destination.toPath(),StandardCopyOption.REPLACE_EXISTING);return destination;
        }finally{c.disconnect();temporary.delete();}
    }
    /**
     * Masking with 255 stops negative bytes from sign-extending, so each byte gives exactly two
     * lowercase hex digits.
     */
    private String digest(File f)throws Exception{MessageDigest d=MessageDigest.getInstance("SHA-256");try(FileInputStream input=new FileInputStream(f)){byte[]buffer=new byte[8192];int r;while((r=input.read(buffer))!=-1)d.update(buffer,0,r);}StringBuilder h=new StringBuilder();for(byte x:d.digest())h.append(String.format(Locale.ROOT,"%02x",x&255));return h.toString();}
}
