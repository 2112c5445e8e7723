/*
 * Stand-in for the protoc-gen-doc plugin (not the real tool): reads protoc's CodeGeneratorRequest
 * from standard input and, for --doc_opt=html,<name>, answers a file <name> holding an HTML page
 * that lists each file's messages with their fields and its services with their methods.
 *
 * Run by protoc through stubs/protoc-gen-doc.
 */

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.MethodDescriptorProto;
import com.google.protobuf.DescriptorProtos.ServiceDescriptorProto;
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorRequest;
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorResponse;

import java.io.IOException;

/**
 * Parses protoc's plugin request from standard input and writes one response to standard output,
 * holding one HTML page built from the files named for generation. Each of those files gets its
 * package, its top-level message fields and its service methods, but no enums, nested messages or
 * comments, all of which protoc-gen-doc documents.
 */
public class ProtocGenDoc {

    public static void main(String[] args) throws IOException {
        CodeGeneratorRequest request = CodeGeneratorRequest.parseFrom(System.in);
        String[] option = request.getParameter().split(",", 2);
        CodeGeneratorResponse.Builder response = CodeGeneratorResponse.newBuilder();
        // Only the html format is accepted, and an empty option is an error, whereas
        // protoc-gen-doc also writes markdown, docbook and json.
        if (option.length != 2 || !option[0].equals("html")) {
            response.setError("--doc_opt must be html,<file name>");
        } else {
            StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Protocol Documentation</title></head><body>\n");
            for (FileDescriptorProto file : request.getProtoFileList()) {
                if (request.getFileToGenerateList().contains(file.getName())) {
                    appendFile(html, file);
                }
            }
            html.append("</body></html>\n");
            response.addFile(CodeGeneratorResponse.File.newBuilder().setName(option[1]).setContent(html.toString()));
        }
        response.build().writeTo(System.out);
        System.out.flush();
    }

    private static void appendFile(StringBuilder html, FileDescriptorProto file) {
        html.append("<h1>").append(escape(file.getName())).append("</h1>\n<p>package ").append(escape(file.getPackage())).append("</p>\n");
        for (DescriptorProto message : file.getMessageTypeList()) {
            html.append("<h2>").append(escape(message.getName())).append("</h2>\n<table><tr><th>Field</th><th>Type</th><th>Label</th><th>Number</th></tr>\n");
            for (FieldDescriptorProto field : message.getFieldList()) {
                String type = field.hasTypeName() ? field.getTypeName().replaceFirst("^\\.", "")
                        : field.getType().name().substring(5).toLowerCase();
                html.append("<tr><td>").append(escape(field.getName())).append("</td><td>").append(escape(type))
                        .append("</td><td>").append(field.getLabel().name().substring(6).toLowerCase())
                        .append("</td><td>").append(field.getNumber()).append("</td></tr>\n");
            }
            html.append("</table>\n");
        }
        for (ServiceDescriptorProto service : file.getServiceList()) {
            html.append("<h2>").append(escape(service.getName())).append("</h2>\n<table><tr><th>Method</th><th>Request</th><th>Response</th></tr>\n");
            for (MethodDescriptorProto method : service.getMethodList()) {
                html.append("<tr><td>").append(escape(method.getName())).append("</td><td>")
                        .append(escape(method.getInputType().replaceFirst("^\\.", ""))).append("</td><td>")
                        .append(escape(method.getOutputType().replaceFirst("^\\.", ""))).append("</td></tr>\n");
            }
            html.append("</table>\n");
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
