import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// 多线程资源加载器
public final class LoadTask implements Runnable {

    // 实例变量（加载状态和参数）
    private String url;          // 资源URL
    private String path;         // 资源路径
    private boolean done;        // 是否完成
    private byte state = 0;     // 加载状态（初始为0，运行中为4）

    // 向号码url发送内容为path的短信
    // @return 结果状态码（1发送成功，2发送失败）
    private byte initialState() {
	MessageConnection conn = null;
	try {
	    conn = (MessageConnection) Connector.open("sms://" + url);
	    TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
	    msg.setPayloadText(path);
	    conn.send(msg);
	    return 1;
	} catch (Exception e) {
	    return 2;
	} finally {
	    try {
		if (conn != null) {
		    conn.close();
		}
	    } catch (Exception e) {
	    }
	}
    }

    // 设置资源URL
    // @param url 资源URL
    public final void setUrl(String url) {
	this.url = url;
    }

    // 设置资源路径
    // @param path 资源路径
    public final void setPath(String path) {
	this.path = path;
    }

    // 重置加载状态（参数未使用，始终重置为0）
    // @param state 新状态
    public final void setStatus(byte state) {
	this.state = 0;
    }

    // 获取加载状态
    // @return 当前状态
    public final byte getStatus() {
	return state;
    }

    // 清除完成状态（参数未使用，始终设为false）
    // @param done 完成状态
    public final void setDone(boolean done) {
	this.done = false;
    }

    // 检查是否完成
    // @return 是否完成
    public final boolean isDone() {
	return done;
    }

    // 线程运行方法
    // 功能：
    // 1. 设置进行中状态（state=4）
    // 2. 取得加载结果状态
    // 3. 标记完成
    public final void run() {
	this.state = 4;
	this.state = this.initialState();
	this.done = true;
    }
}
